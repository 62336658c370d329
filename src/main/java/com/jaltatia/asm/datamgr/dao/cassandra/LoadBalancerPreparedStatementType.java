/*
 * Names the load-balancer statement types, covering resolved-address lookups, writes, conditional
 * writes, deletes and bulk reads.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public enum LoadBalancerPreparedStatementType
{
    QUERY_RESOLVED_ADDRESS, SET_RESOLVED_ADDRESS, CONDITIONAL_SET_RESOLVED_ADDRESS, GET_All_RESOLVED_ADDRESS, GET_KEYS, DELETE_RESOLVED_ADDRESSES, RESOLVED_ADDRESS_BY_LOADBALANCERID, GET_All_RESOLVED_ADDRESS_BULK_READ, GET_All_KEYS_BULK_READ, BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID

}
