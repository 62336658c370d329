package com.datastax.driver.core;

import java.net.InetSocketAddress;

/**
 * Test helper in the driver's package: builds driver Host objects, up or down, without a cluster
 * to connect to.
 */
public final class TestHosts {
    private static final Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").build();

    private TestHosts() {
    }

    public static Host host(String address, boolean up) {
        InetSocketAddress socketAddress = new InetSocketAddress(address, 9042);
        Host host = new Host(new TranslatedAddressEndPoint(socketAddress),
                new ConvictionPolicy.DefaultConvictionPolicy.Factory(), cluster.manager);
        host.setBroadcastSocketAddress(socketAddress);
        if (up) {
            host.setUp();
        } else {
            host.setDown();
        }
        return host;
    }
}
