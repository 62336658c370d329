/*
 * Builds the CQL text for each operation on the resolvedaddress table in the loadbalancer keyspace
 * and has the base class prepare it. Fixed query fragments are held as string constants, and
 * prepareStatement picks or joins them by the requested statement type. The finished text is then
 * passed to the inherited prepareQuery together with the keyspace builder. Several reads page
 * through rows by comparing the token of loadbalancer_id and key against the token of a given
 * pair, with a LIMIT capping each page.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

/**
 *
 * Prepared Statement for loadbalancer table
 */
public class LoadBalancerPreparedStatements extends PreparedStatements<LoadBalancerPreparedStatementType> {

    public static final String KEYSPACE = "loadbalancer";
    /**
     * Table name qualified with the keyspace, so every query below names
     * "loadbalancer.resolvedaddress" in full.
     */
    private static final String RESOLVED_ADDRESS_CF = KEYSPACE + "." + "resolvedaddress";
    /**
     * Leading space lets it be appended straight after a table name or SET clause; it binds
     * loadbalancer_id first, then key.
     */
    private static final String PARTITION_KEY_FILTER = " WHERE loadbalancer_id=? AND key=?";

    /**
     * QUERY_RESOLVED_ADDRESS
     */
    private static final String GET_RESOLVED_ADDRESS = "SELECT resolved_address FROM " + RESOLVED_ADDRESS_CF;

    /**
     * SET_RESOLVED_ADDRESS
     */
    private static final String UPDATE_RESOLVED_ADDRESS_QRY = "UPDATE " + RESOLVED_ADDRESS_CF + " SET resolved_address= ?" + PARTITION_KEY_FILTER;

    /**
     * CONDITIONAL_SET_RESOLVED_ADDRESS
     */
    private static final String EXPECTED_ADDRESS_CONDITION = "IF resolved_address=?";
    private static final String EXIST_CONDITION = "IF EXISTS";

    /**
     * GET_All RESOLVED ADDRESS
     */
    private static final String GET_RESOLVED_ADDRESS_ALL = "Select loadbalancer_id,key,resolved_address FROM " + RESOLVED_ADDRESS_CF + " LIMIT ?";

    /**
     * RESOLVED_ADDRESS_BY_LOADBALANCERID
     */
    private static final String RESOLVED_ADDRESS_BY_LOADBALANCERID = "Select loadbalancer_id,key,resolved_address FROM " + RESOLVED_ADDRESS_CF + " where loadbalancer_id=? LIMIT ? " + "ALLOW FILTERING";

     /**
     * BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID
     */
    private static final String BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID = "Select loadbalancer_id,key,resolved_address FROM " + RESOLVED_ADDRESS_CF + " where loadbalancer_id=? and token(loadbalancer_id,key) > token(?,?) LIMIT ? " + "ALLOW FILTERING";

    /**
     * DELETE RESOLVED_ADDRESSES
     */
    public static final String DELETE_RESOLVED_ADDRESSES = "DELETE FROM " +RESOLVED_ADDRESS_CF + " WHERE loadbalancer_id = ? AND key IN ?";

    /**
     * GET_KEYS
     */
    private static final String GET_KEYS = "SELECT loadbalancer_id,key FROM " + RESOLVED_ADDRESS_CF + " WHERE resolved_address=? AND loadbalancer_id=? LIMIT ? "
            + "ALLOW FILTERING";

    /**
     * GET_ALL_KEYS_BULK_READ
     */
    private static final String GET_All_KEYS_BULK_READ = "SELECT loadbalancer_id,key FROM " + RESOLVED_ADDRESS_CF + " WHERE resolved_address=? AND loadbalancer_id=? AND TOKEN(" + "loadbalancer_id" +
            "," + "key" + ")" + " > TOKEN(?,?) " + "LIMIT ? "
            + "ALLOW FILTERING";

    /**
     * GET_ALL_RESOLVED_ADDRESS_BULK_READ
     */
    private static final String GET_All_RESOLVED_ADDRESS_BULK_READ = "SELECT loadbalancer_id,key,resolved_address FROM " + RESOLVED_ADDRESS_CF + " WHERE token( loadbalancer_id, key) > token(?, ?) LIMIT ? ";


    /**
     * Hands the statement-type enum class and the session DAO to the base class.
     */
    public LoadBalancerPreparedStatements(SessionDAO dao) {
        super(LoadBalancerPreparedStatementType.class, dao);
    }

    @Override
    protected PreparedStatement prepareStatement(LoadBalancerPreparedStatementType queryType, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        // Starts empty; each case below appends the full text for its statement type.
        StringBuilder query = new StringBuilder();
        switch(queryType) {
            case QUERY_RESOLVED_ADDRESS:
                query.append(GET_RESOLVED_ADDRESS);
                // The base SELECT has no WHERE clause, so the partition filter is added here,
                // giving "SELECT resolved_address FROM loadbalancer.resolvedaddress WHERE
                // loadbalancer_id=? AND key=?".
                query.append(PARTITION_KEY_FILTER);
                break;
            case SET_RESOLVED_ADDRESS:
                // Bind order is resolved_address, loadbalancer_id, key.
                query.append(UPDATE_RESOLVED_ADDRESS_QRY);
                break;
            case CONDITIONAL_SET_RESOLVED_ADDRESS:
                query.append(UPDATE_RESOLVED_ADDRESS_QRY);
                // Without this space the condition would run into the last placeholder as "key=?IF
                // resolved_address=?"; the expected address becomes the fourth bound value.
                query.append(' ');
                query.append(EXPECTED_ADDRESS_CONDITION);
                break;
            case GET_All_RESOLVED_ADDRESS:
                query.append(GET_RESOLVED_ADDRESS_ALL);
                break;
            case DELETE_RESOLVED_ADDRESSES:
                query.append(DELETE_RESOLVED_ADDRESSES);
                break;
            case GET_KEYS:
                query.append(GET_KEYS);
                break;
            case RESOLVED_ADDRESS_BY_LOADBALANCERID:
                query.append(RESOLVED_ADDRESS_BY_LOADBALANCERID);
                break;
            case GET_All_RESOLVED_ADDRESS_BULK_READ:
                // Bind the loadbalancer_id and key of the last row already read, then the page
                // size; only rows whose token sorts after that pair are returned.
                query.append(GET_All_RESOLVED_ADDRESS_BULK_READ);
                break;
           case BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID:
                query.append(BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID);
                break;
            case GET_All_KEYS_BULK_READ:
                query.append(GET_All_KEYS_BULK_READ);
                break;
            default:
                break;
        } //end of switch for QueryType
        // The assembled text and the keyspace builder are both passed on; preparation itself
        // happens in the inherited prepareQuery.
        return prepareQuery(query.toString(), keyspaceBuilder);
    }
}
