package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.ustore.LoadBalancerDAO1;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Checks arguments, fetches a DAO from the factory on every call and delegates to it. The only
 * state it keeps is the connection info.
 */
public class LoadBalancerDM implements LoadBalancerAPI {
    /* Class specific */
    private final Logger log = AsmLogger.getLogger(LoadBalancerDM.class);
    private CassandraDAOFactory<LoadBalancerDAO1> loadBalancerDAOFactory = 
            new CassandraDAOFactory<LoadBalancerDAO1>();
    /**
     * Stays null when the default constructor is used. It is passed as is to getDAOInstance, so a
     * null DAO then ends up as a DMException.
     */
    private CassandraConnectionInfo cConnInfo = null;

    private static final String KEYSPACE = "loadbalancer";
    private static final String COLUMNFAMILYNAME = "resolvedaddress";
    /**
     * Every write passes true, so the DAO may retry at a weaker consistency than the requested
     * scope.
     */
    private static final boolean RETRY_DOWNGRADING_CONSISTENCY = true;

    /* Public methods */
    /**
     * Constructs a LoadBalancerDM object using the given Cassandra connection info.
     */
    public LoadBalancerDM(CassandraConnectionInfo cConnInfo) {
        this.cConnInfo = cConnInfo;
    }

    /**
     * Default constructor. 
     */
    public LoadBalancerDM() {}

    /**
     * Method to retrieve the resolved address by loadbalancer id and key
     * @param loadBalancerId
     * @param key
     * @return the resolved address
     * @throws DMException 
     * @throws IllegalArgumentException if loadBalancerId <= 0 or 
     * if key == null.
     */
    @Override
    public String queryResolvedAddress(long loadBalancerId, String key) throws DMException {
        final String fcn_name = "queryResolvedAddress";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        long endTime;
        String resolvedAddress = null;
        
        if (isFiner) {
            log.finer("queryResolvedAddress: enter with loadbalancerId=" + loadBalancerId + ", key=" + key);
        }
        //Check that DAO factory is initialized:
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();

        // startTime stays 0 unless finest logging is on, and the elapsed time is only computed
        // under the same flag.
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        // The DAO is fetched before the arguments are checked. A missing DAO therefore surfaces as
        // a DMException even when the arguments are also illegal. Zero is rejected as an id here,
        // as is a null key.
        if (loadBalancerId <= 0 || key == null) {
            log.error("Illegal argument passed loadBalancerId=" + loadBalancerId 
                    + " and Key=" + key);
            throw new IllegalArgumentException("LoadbalancerId: " + loadBalancerId 
                    + " and Key: " + key);
        }
        else {
            resolvedAddress = loadBalancerDAO.queryResolvedAddress(loadBalancerId, key);
            if (isFinest) {
                endTime = System.currentTimeMillis();
                // Elapsed milliseconds are appended directly to the name, e.g.
                // "queryResolvedAddress12".
                log.finest("queryResolvedAddress" + (endTime-startTime));
            }
            return resolvedAddress;
        }
    }

    /**
     * Method to set the resolved address by loadbalancer id and key. 
     * @param loadBalancerId
     * @param key
     * @param addr
     * @param cScope
     * @return the resolved address
     * @throws DMException
     * @throws IllegalArgumentException if loadBalancerId < 0 
     * or key is null.
     */
    @Override
    public String setResolvedAddress(long loadBalancerId, String key, String addr, 
            ConsistencyScope cScope) throws DMException {
        final String fcn_name = "setResolvedAddress";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        long endTime;
        String resolved_address = null;

        if (isFiner) {
            log.finer("setResolvedAddress: enter with loadbalancerId=" + loadBalancerId 
                    + ", key=" + key+ ",addr=" + addr + ",cScope=" + cScope);
        }
        //Check that DAO factory is initialized:
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();
        
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        /*
         * Validate then do the write:
         */
        if (loadBalancerId < 0 || key == null) {
            log.error("Illegal argument passed loadBalancerId=" + loadBalancerId 
                    + " and Key=" + key);
            throw new IllegalArgumentException("LoadbalancerId: " 
                    + loadBalancerId + " and Key: " + key);
        }
        // Returns whatever address the DAO reports, unchanged.
        resolved_address = loadBalancerDAO.setResolvedAddress(loadBalancerId, key, addr, cScope, RETRY_DOWNGRADING_CONSISTENCY);

        if (isFinest) {
            endTime = System.currentTimeMillis();
            log.finest("setResolvedAddress" + (endTime-startTime));
        }
        if (isFiner) {
            log.finer("setResolvedAddress: Leave with resolved_address=" + resolved_address);
        }

        return resolved_address;
    }

    /**
     * Method to compare and set the resolved address by loadbalancer id and key. 
     * The record is set only if the expected address matches 
     * the address of the existing data.
     * @param loadBalancerId
     * @param key
     * @param toBeSetAddress
     * @param expectedAddress
     * @param cScope 
     * @return the resolved address
     * @throws DMException
     * @throws IllegalArgumentException if loadBalancerId < 0 
     * or key is null or both addresses are null.
     */
    @Override
    public String compareAndSetResolvedAddress(long loadBalancerId, String key, 
            String toBeSetAddress, String expectedAddress,
            ConsistencyScope cScope) throws DMException {
        final String fcn_name = "compareAndSetResolvedAddress";
        boolean isFiner = log.isFinerEnabled();
        String resolved_address = null;

        if (isFiner) {
            log.finer("compareAndSetResolvedAddress: enter with loadbalancerId=" +
                      loadBalancerId + ", key=" + key + ",addr=" + toBeSetAddress +
                      ",expect=" + expectedAddress + ",cScope=" + cScope);
        }
        //Check that DAO factory is initialized:
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();

        //Validate then do the write:
        if (loadBalancerId < 0 || key == null ||
            (expectedAddress == null && toBeSetAddress == null)) {
            // Either address alone may be null; the call is rejected only when both are null.
            log.error("Illegal argument passed loadBalancerId=" + loadBalancerId 
                    + " and Key=" + key);
            throw new IllegalArgumentException("LoadbalancerId: " + loadBalancerId 
                    + " and Key: " + key + ", expected address: " +
                    expectedAddress + ", toBeSetAddress: " + toBeSetAddress);
        }
        // The DAO takes the expected address before the one to be set, the reverse of this
        // method's parameters. Swapping them silently inverts the compare.
        resolved_address = loadBalancerDAO.compareAndSetResolvedLocation(loadBalancerId, key, 
                expectedAddress, toBeSetAddress, cScope, RETRY_DOWNGRADING_CONSISTENCY);

        if (isFiner) {
            log.finer("compareAndSetResolvedAddress: Leave with resolved_address=" +
                      resolved_address);
        }

        return resolved_address;
    }

    /**
     * Returns a DAO for loadbalancer.
     * @return LoadBalancer DAO.
     * @throws DMException if the factory method fails to get the DAO
     * instance.
     */
    protected LoadBalancerDAO1 getLoadBalancerDAO() throws DMException {
        final String fcn_name = "getLoadBalancerDAO";

        // There is no caching here; the factory is asked on every call. A null result becomes a
        // DMException, so callers never receive a null DAO.
        LoadBalancerDAO1 dao = this.loadBalancerDAOFactory.getDAOInstance(
            this.cConnInfo, LoadBalancerDAO1.class);

        if (dao == null) {
            String msg = "getLoadBalancerDAO: getDAOInstance failed, " +
                "cConnInfo=" + this.cConnInfo;
            log.error(msg);
            throw new DMException(msg);
        }

        return dao;
    }

    /**
     * Method to delete all keys of a loadbalancer that map to the given resolved address
     * @param loadBalancerId
     * @param resolvedAddress
     * @throws DMException 
     * @throws IllegalArgumentException if loadBalancerId <= 0.
     */
    @Override
    public void deleteByResolvedAddress(long loadBalancerId,
            String resolvedAddress) throws DMException {
        final String fcn_name = "deleteByResolvedAddress";
        boolean isFinest = log.isFinestEnabled();
        boolean isFiner = log.isFinerEnabled();
        long keySize = 0;
        
        if (isFiner) {
            log.finer("getAllResolvedAddress" + "enter with loadBalancerId=" + loadBalancerId 
                    + ", and resolved_address=" + resolvedAddress);
        }
        //Check that DAO factory is initialized:
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();
        Collection<String> keys = new ArrayList<String>();
        // Zero and negative ids are rejected, but only after the DAO has been fetched. Unlike the
        // other methods, nothing is logged before throwing.
        if (loadBalancerId > 0) {
            // getKeys fills the list passed in; the keys are collected first and then deleted in
            // one call.
            loadBalancerDAO.getKeys(loadBalancerId,resolvedAddress,keys);
            keySize = keys.size();
            // When no key maps to the address, no delete is issued.
            if (keySize > 0) {
                loadBalancerDAO.deleteKeys(loadBalancerId,keys);
            }
            else if (isFinest) {
                log.finest("No keys found for loadBalancerId=" + loadBalancerId 
                        + ", and resolvedAddress=" + resolvedAddress);
            }
            if (isFiner) {
                log.finer("getAllResolvedAddress" + "Leave");
            }
        }
        else {
            throw new IllegalArgumentException("LoadbalancerId: " +loadBalancerId 
                    + ", and resolvedAddress: " + resolvedAddress);
        }
    }

    /**
     * Method to retrieve all data for a loadbalancer.
     * 
     * @param loadBalancerId
     * @param loadBalancerData filled with the data of the loadbalancer
     * @throws DMException
     */
    @Override
    public void resolvedAddressByLoadbalancerId(long loadBalancerId,
            Map<String, String> loadBalancerData) throws DMException {
        final String fcn_name = "resolvedAddressByLoadbalancerId";
        boolean isFiner = log.isFinerEnabled();
        
        //Check that DAO factory is initialized:
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();

        if (isFiner) {
            log.finer("resolvedAddressByLoadbalacerId" +
                      "enter with loadBalancerId=" + loadBalancerId);
        }
        // The DAO fills the caller's map, so it must be non-null and mutable; its size is read
        // afterwards. The id is not checked here.
        loadBalancerDAO.resolvedAddressByLoadbalancerId(
                loadBalancerId,loadBalancerData);
        if (isFiner) {
            log.finer("resolvedAddressByLoadbalacerId" + "Leave with loadBalancerData of size=" 
                      + loadBalancerData.size());
        }
    }

    /**
     * Touching is an operation which does not change a record, but refreshes it.
     * Implemented as reading the address and then writing it back unchanged.
     * @param loadBalancerId
     * @param key
     * @throws DMException 
     */
    @Override
    public void touch(long loadBalancerId, String key) throws DMException {
        final String fcn_name = "touch";
        boolean isFiner = log.isFinerEnabled();
        String address = null;
        
        if (isFiner) {
            log.finer("touch" + "enter with loadBalancerId =" + loadBalancerId 
                    + " and key=" + key);
        }
        // The address is read and then written back with the same value as both the expected and
        // the new address. If another writer changes it in between, the compare does not match the
        // stale read. If the read yields null, both addresses are null and
        // compareAndSetResolvedAddress throws IllegalArgumentException. The query rejects ids of
        // zero or less and a null key.
        address = this.queryResolvedAddress(loadBalancerId, key);
        // The scope is always DATACENTER_LEVEL, whatever scope the record was written with.
        this.compareAndSetResolvedAddress(loadBalancerId, key, address, address,
            ConsistencyScope.DATACENTER_LEVEL);
        if (isFiner) {
            log.finer("touch" + "Leave ");
        }
    }

    /**
     * @return the loadbalancer default Time To Live(TTL)
     * @throws DMException
     */
    @Override
    public int getDefaultTimeToLive() throws DMException {
        final String fcn_name = "getDefaultTimeToLive";
        boolean isFiner = log.isFinerEnabled();
        
        if(isFiner)
        {
            log.finer("getDefaultTimeToLive" + "enter");
        }
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();
        // The TTL comes from the fixed keyspace and column family, not from the load balancer id.
        int defaultTimeToLive = loadBalancerDAO.getDefaultTimeToLive(KEYSPACE,COLUMNFAMILYNAME);
        if(isFiner)
        {
            log.finer("getDefaultTimeToLive" + "Leave with defaultTimeToLive " + defaultTimeToLive);
        }
        return defaultTimeToLive;
    }
}
