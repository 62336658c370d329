package com.jaltatia.asm.datamgr.dao.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.LoadBalancerAPI.ConsistencyScope;
import com.jaltatia.asm.datamgr.dao.cassandra.LoadBalancerPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.LoadBalancerPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.policies.DowngradingConsistencyRetryPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Resolved addresses of the load balancers, per load balancer id and key, in
 * loadbalancer.resolvedaddress, through the LoadBalancerPreparedStatements. Reads and deletes are
 * made within the local datacenter; writes at the consistency of their ConsistencyScope.
 */
public class LoadBalancerDAO1 extends SessionDAO {
    private static final Logger log = AsmLogger.getLogger(LoadBalancerDAO1.class);

    /**
     * Rows asked for by each statement of a paged read (the LIMIT bound last).
     */
    public static final int PAGE_SIZE = 1000;

    private static final String RESOLVED_ADDRESS = "resolved_address";
    private static final String KEY = "key";
    private static final String APPLIED = "[applied]";

    private final UserStoreKeyspace keyspace = new UserStoreKeyspace(LoadBalancerPreparedStatements.KEYSPACE);
    private final LoadBalancerPreparedStatements statements = new LoadBalancerPreparedStatements(this);

    public LoadBalancerDAO1(CassandraConnectionInfo connInfo) throws DMException {
        super(connInfo);
    }

    /**
     * @return the address stored for loadBalancerId and key, or null when there is none.
     */
    public String queryResolvedAddress(long loadBalancerId, String key) throws DMException {
        final String fcn_name = "queryResolvedAddress";
        Row row = execute(fcn_name, bindLocal(LoadBalancerPreparedStatementType.QUERY_RESOLVED_ADDRESS,
                loadBalancerId, key)).one();
        String address = row == null ? null : row.getString(RESOLVED_ADDRESS);
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": loadBalancerId=" + loadBalancerId + ", key=" + key + ", address=" + address);
        }
        return address;
    }

    /**
     * Writes address for loadBalancerId and key.
     * @return the address now stored.
     */
    public String setResolvedAddress(long loadBalancerId, String key, String address,
            ConsistencyScope scope, boolean retryDowngrading) throws DMException {
        final String fcn_name = "setResolvedAddress";
        BoundStatement statement = bindScoped(LoadBalancerPreparedStatementType.SET_RESOLVED_ADDRESS, scope,
                retryDowngrading, address, loadBalancerId, key);
        execute(fcn_name, statement);
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": loadBalancerId=" + loadBalancerId + ", key=" + key + ", address=" + address);
        }
        return address;
    }

    /**
     * Writes toBeSet for loadBalancerId and key if the stored address is expected (a null expected
     * address: none stored).
     * @return the address now stored: toBeSet when the condition held, else the current one.
     */
    public String compareAndSetResolvedLocation(long loadBalancerId, String key, String expected,
            String toBeSet, ConsistencyScope scope, boolean retryDowngrading) throws DMException {
        final String fcn_name = "compareAndSetResolvedLocation";
        BoundStatement statement = bindScoped(LoadBalancerPreparedStatementType.CONDITIONAL_SET_RESOLVED_ADDRESS,
                scope, retryDowngrading, toBeSet, loadBalancerId, key, expected);
        statement.setSerialConsistencyLevel(scope == ConsistencyScope.CLUSTER_LEVEL
                ? ConsistencyLevel.SERIAL : ConsistencyLevel.LOCAL_SERIAL);
        Row row = execute(fcn_name, statement).one();
        String address;
        if (row.getBool(APPLIED)) {
            address = toBeSet;
        } else {
            // The current values come back only when the row exists.
            address = row.getColumnDefinitions().contains(RESOLVED_ADDRESS) ? row.getString(RESOLVED_ADDRESS) : null;
        }
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": loadBalancerId=" + loadBalancerId + ", key=" + key + ", expected="
                    + expected + ", toBeSet=" + toBeSet + ", applied=" + row.getBool(APPLIED) + ", address=" + address);
        }
        return address;
    }

    /**
     * Adds to keys every key of loadBalancerId whose stored address is address.
     */
    public void getKeys(long loadBalancerId, String address, Collection<String> keys) throws DMException {
        final String fcn_name = "getKeys";
        List<Row> page = readPage(fcn_name, bindLocal(LoadBalancerPreparedStatementType.GET_KEYS,
                address, loadBalancerId, PAGE_SIZE));
        while (true) {
            for (Row row : page) {
                keys.add(row.getString(KEY));
            }
            if (page.size() < PAGE_SIZE) {
                break;
            }
            String lastKey = page.get(page.size() - 1).getString(KEY);
            page = readPage(fcn_name, bindLocal(LoadBalancerPreparedStatementType.GET_All_KEYS_BULK_READ,
                    address, loadBalancerId, loadBalancerId, lastKey, PAGE_SIZE));
        }
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": loadBalancerId=" + loadBalancerId + ", address=" + address + ", keys=" + keys.size());
        }
    }

    /**
     * Deletes the given keys of loadBalancerId.
     */
    public void deleteKeys(long loadBalancerId, Collection<String> keys) throws DMException {
        final String fcn_name = "deleteKeys";
        execute(fcn_name, bindLocal(LoadBalancerPreparedStatementType.DELETE_RESOLVED_ADDRESSES,
                loadBalancerId, new ArrayList<String>(keys)));
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": loadBalancerId=" + loadBalancerId + ", keys=" + keys);
        }
    }

    /**
     * Puts every key of loadBalancerId with its address into loadBalancerData, page by page.
     */
    public void resolvedAddressByLoadbalancerId(long loadBalancerId, Map<String, String> loadBalancerData)
            throws DMException {
        final String fcn_name = "resolvedAddressByLoadbalancerId";
        List<Row> page = readPage(fcn_name, bindLocal(LoadBalancerPreparedStatementType.RESOLVED_ADDRESS_BY_LOADBALANCERID,
                loadBalancerId, PAGE_SIZE));
        while (true) {
            for (Row row : page) {
                loadBalancerData.put(row.getString(KEY), row.getString(RESOLVED_ADDRESS));
            }
            if (page.size() < PAGE_SIZE) {
                break;
            }
            String lastKey = page.get(page.size() - 1).getString(KEY);
            page = readPage(fcn_name, bindLocal(LoadBalancerPreparedStatementType.BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID,
                    loadBalancerId, loadBalancerId, lastKey, PAGE_SIZE));
        }
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": loadBalancerId=" + loadBalancerId + ", entries=" + loadBalancerData.size());
        }
    }

    /**
     * @return the default_time_to_live of keyspaceName.tableName, from the cluster's metadata.
     */
    public int getDefaultTimeToLive(String keyspaceName, String tableName) throws DMException {
        final String fcn_name = "getDefaultTimeToLive";
        KeyspaceMetadata ksMetadata = getSession().getCluster().getMetadata().getKeyspace(keyspaceName);
        TableMetadata table = ksMetadata == null ? null : ksMetadata.getTable(tableName);
        if (table == null) {
            String msg = fcn_name + ": no table " + keyspaceName + "." + tableName;
            log.error(msg);
            throw new DMException(msg);
        }
        int ttl = table.getOptions().getDefaultTimeToLive();
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": " + keyspaceName + "." + tableName + " ttl=" + ttl);
        }
        return ttl;
    }

    /**
     * Binds the statement of type, to run within the local datacenter.
     */
    private BoundStatement bindLocal(LoadBalancerPreparedStatementType type, Object... values) throws DMException {
        BoundStatement statement = statements.getPreparedStatement(type, keyspace).bind(values);
        statement.setConsistencyLevel(ConsistencyLevel.LOCAL_QUORUM);
        return statement;
    }

    /**
     * Binds the statement of type at the consistency of scope; retryDowngrading lets the driver
     * retry it at a weaker consistency.
     */
    private BoundStatement bindScoped(LoadBalancerPreparedStatementType type, ConsistencyScope scope,
            boolean retryDowngrading, Object... values) throws DMException {
        BoundStatement statement = statements.getPreparedStatement(type, keyspace).bind(values);
        statement.setConsistencyLevel(scope == ConsistencyScope.CLUSTER_LEVEL
                ? ConsistencyLevel.QUORUM : ConsistencyLevel.LOCAL_QUORUM);
        if (retryDowngrading) {
            statement.setRetryPolicy(DowngradingConsistencyRetryPolicy.INSTANCE);
        }
        return statement;
    }

    private List<Row> readPage(String fcn_name, BoundStatement statement) throws DMException {
        return execute(fcn_name, statement).all();
    }
}
