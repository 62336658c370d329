package com.jaltatia.asm.cassandra.driver.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.TestHosts;
import com.datastax.driver.core.policies.LoadBalancingPolicy;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class PreferredHostPolicyTest {

    private final Host a = TestHosts.host("10.0.0.1", true);
    private final Host b = TestHosts.host("10.0.0.2", false);
    private final Host c = TestHosts.host("10.0.0.3", true);
    private final Host d = TestHosts.host("10.0.0.4", true);
    private final Host e = TestHosts.host("10.0.0.5", true);

    /** A child policy whose plan is always a, b, c, d, e. */
    private final LoadBalancingPolicy child = new LoadBalancingPolicy() {
        public void init(Cluster cluster, Collection<Host> hosts) {}
        public HostDistance distance(Host host) { return HostDistance.LOCAL; }
        public Iterator<Host> newQueryPlan(String keyspace, Statement statement) {
            return Arrays.asList(a, b, c, d, e).iterator();
        }
        public void onAdd(Host host) {}
        public void onUp(Host host) {}
        public void onDown(Host host) {}
        public void onRemove(Host host) {}
        public void close() {}
    };

    private List<Host> plan(Host... preferred) {
        List<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>();
        for (Host host : preferred) {
            addresses.add(new InetSocketAddress(host.getBroadcastAddress(), 1234));
        }
        List<Host> plan = new ArrayList<Host>();
        new PreferredHostPolicy(child, addresses).newQueryPlan(null, null).forEachRemaining(plan::add);
        return plan;
    }

    @Test
    void preferredHostsThatAreUpComeFirstThenTheChildsOthersInItsOrder() {
        // d is found after a, b and c were passed over; b (down) and c come from those.
        assertEquals(Arrays.asList(d, c, a, e), plan(d, b, c));
        // b is down when met in the child's plan; d is found after c.
        assertEquals(Arrays.asList(d, a, c, e), plan(b, d));
    }
}
