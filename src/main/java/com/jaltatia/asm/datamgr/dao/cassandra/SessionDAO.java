package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.cassandra.driver.policy.PreferredHostPolicy;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.trustmgmt.JBossTrustMgmtUtil;
import com.jaltatia.ustore.UStoreCommonConstants;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.SSLOptions;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the Cassandra DAOs: holds the driver session of its connection. The DAOs of one
 * connection share one session, made on first use.
 */
public class SessionDAO {
    private static final Logger log = AsmLogger.getLogger(SessionDAO.class);

    private static final Map<CassandraConnectionInfo, Session> sessions =
            new HashMap<CassandraConnectionInfo, Session>();

    private final CassandraConnectionInfo connInfo;
    private final Session session;

    /**
     * Connects to connInfo's nodes, or for null to the local node (CassandraConnectionInfo.orLocal).
     */
    public SessionDAO(CassandraConnectionInfo connInfo) throws DMException {
        this.connInfo = CassandraConnectionInfo.orLocal(connInfo);
        this.session = getSession(this.connInfo);
    }

    private static synchronized Session getSession(CassandraConnectionInfo connInfo) throws DMException {
        Session session = sessions.get(connInfo);
        if (session == null) {
            session = connect(connInfo);
            sessions.put(connInfo, session);
        }
        return session;
    }

    /**
     * Queries go first to the connection's hosts that are up, in their order, then to the other
     * nodes of the local datacenter.
     */
    private static Session connect(CassandraConnectionInfo connInfo) throws DMException {
        final String fcn_name = "connect";
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": enter with " + connInfo);
        }
        List<InetSocketAddress> hosts = new ArrayList<InetSocketAddress>();
        for (String host : connInfo.getHosts()) {
            hosts.add(new InetSocketAddress(host, connInfo.getCqlPort()));
        }
        Cluster cluster = null;
        try {
            Cluster.Builder builder = Cluster.builder()
                    .addContactPointsWithPorts(hosts)
                    .withPort(connInfo.getCqlPort())
                    .withLoadBalancingPolicy(new PreferredHostPolicy(
                            DCAwareRoundRobinPolicy.builder().build(), hosts));
            if (UStoreCommonConstants.CASSANDRA_CLIENT_TLS) {
                // Never falls back to a plain connection when TLS is asked for.
                SSLOptions sslOptions = JBossTrustMgmtUtil.getInstance().getSSLOptions();
                if (sslOptions == null) {
                    String msg = fcn_name + ": no TLS options from the trust management service for " + connInfo;
                    log.error(msg);
                    throw new DMException(msg);
                }
                builder.withSSL(sslOptions);
            }
            cluster = builder.build();
            return cluster.connect();
        } catch (DriverException | IllegalArgumentException e) {
            if (cluster != null) {
                cluster.close();
            }
            String msg = fcn_name + ": cannot connect to " + connInfo + ": " + e;
            log.error(msg);
            throw new DMException(msg, e);
        }
    }

    public Session getSession() {
        return session;
    }

    /**
     * Runs statement on this DAO's session; a driver error is logged with what and becomes
     * DMException.
     */
    protected ResultSet execute(String what, Statement statement) throws DMException {
        final String fcn_name = "execute";
        try {
            return session.execute(statement);
        } catch (DriverException e) {
            String msg = fcn_name + ": " + what + " failed: " + e;
            log.error(msg);
            throw new DMException(msg, e);
        }
    }

    public CassandraConnectionInfo getConnectionInfo() {
        return connInfo;
    }
}
