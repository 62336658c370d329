package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.ustore.UStoreCommonConstants;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which Cassandra nodes to reach: their hosts, in order of preference, and the CQL port. Equal
 * infos share one driver session and one DAO of each class.
 */
public class CassandraConnectionInfo {

    private final List<String> hosts;
    private final int cqlPort;

    public CassandraConnectionInfo(List<String> hosts, int cqlPort) {
        this.hosts = Collections.unmodifiableList(new ArrayList<String>(hosts));
        this.cqlPort = cqlPort;
    }

    /**
     * Returns connInfo, or for null the local node: the loopback address and
     * CASSANDRA_CQL_PORT, or CASSANDRA_CQL_PORT_SSL when CASSANDRA_CLIENT_TLS is set.
     */
    public static CassandraConnectionInfo orLocal(CassandraConnectionInfo connInfo) {
        if (connInfo != null) {
            return connInfo;
        }
        int port = UStoreCommonConstants.CASSANDRA_CLIENT_TLS ? UStoreCommonConstants.CASSANDRA_CQL_PORT_SSL
                : UStoreCommonConstants.CASSANDRA_CQL_PORT;
        return new CassandraConnectionInfo(
                Collections.singletonList(InetAddress.getLoopbackAddress().getHostAddress()), port);
    }

    public List<String> getHosts() {
        return hosts;
    }

    public int getCqlPort() {
        return cqlPort;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof CassandraConnectionInfo))
            return false;
        CassandraConnectionInfo other = (CassandraConnectionInfo) obj;
        return cqlPort == other.cqlPort && hosts.equals(other.hosts);
    }

    @Override
    public int hashCode() {
        return 31 * hosts.hashCode() + cqlPort;
    }

    @Override
    public String toString() {
        return "CassandraConnectionInfo[hosts=" + hosts + ", cqlPort=" + cqlPort + "]";
    }
}
