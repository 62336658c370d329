/*
 * Declares data access for resolved addresses stored per load balancer id and key: point reads,
 * plain and conditional writes at a chosen consistency scope, bulk reads, deletion by address,
 * refresh and the default time to live.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;

import java.util.Map;

public interface LoadBalancerAPI {
    public enum ConsistencyScope {
        DATACENTER_LEVEL,
        CLUSTER_LEVEL
    }

    public String queryResolvedAddress(long loadBalancerId, String key) throws DMException;

    public String setResolvedAddress(long loadBalancerId, String key, String resolvedAddress, ConsistencyScope cScope) throws DMException;

    public String compareAndSetResolvedAddress(long loadBalancerId, String key, String toBeSetAddress, String expectedAddress, 
            ConsistencyScope cScope) throws DMException;

    /**
     * Fills the caller's map instead of returning a result.
     */
    public void resolvedAddressByLoadbalancerId(long loadBalancerId, Map<String,String> loadBalancerData) throws DMException;

    public void deleteByResolvedAddress(long loadBalancerId, String resolvedAddress) throws DMException;

    public void touch(long loadBalancerId, String key) throws DMException;

    public int getDefaultTimeToLive() throws DMException;

}
