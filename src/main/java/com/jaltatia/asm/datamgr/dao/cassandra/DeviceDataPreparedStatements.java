/*
 * Builds the CQL text for each device-data statement type and passes it, with the keyspace
 * builder, to prepareQuery from the PreparedStatements base. All statements target the device
 * table, whose rows are keyed by acpid, datacategory, devicehandle and dataname. Column-list
 * constants decide what is written or read. Nested WHERE constants narrow a read or delete from
 * one ACP ID down to a single data name. Separate fixed queries cover paging by partition token,
 * ranges of device handles and distinct ACP IDs.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

public class DeviceDataPreparedStatements extends
        PreparedStatements<DeviceDataPreparedStatementType> {
    /**
     * Padded with a space on each side so it can sit between keywords and parentheses without
     * extra separators.
     */
    private static final String ACP_ID = " ACPID ";
    private static final String SET = " SET ";
    private static final String DEVICE_CF = "__KEYSPACE__.device";
    /**
     * Eight columns in this order. ADD_DEVICE binds its eight markers in the same order, and
     * GET_DEVICE_QRY returns its columns in it.
     */
    private static final String ALL_DEVICE_DATA_FIELDS =
            "acpid, datacategory, devicehandle, dataname, datavalue, ownercsuserid, createddatetime, updatedatetime";

    private static final String ALL_DEVICE_DATA_FIELDS_WITH_FAMILIES =
            ALL_DEVICE_DATA_FIELDS + ", families";

    /**
     * A narrower projection for the SMEM reads, without datacategory, ownercsuserid or
     * createddatetime.
     */
    private static final String SMEM_DEVICE_DATA_FIELDS =
            "acpid, devicehandle, dataname, datavalue, updatedatetime";
    /**
     * The full list minus createddatetime, so an insert using these columns leaves a stored
     * created value in place.
     */
    private static final String UPDATE_DEVICE_DATA_FIELDS =
            "acpid, datacategory, devicehandle, dataname, datavalue, ownercsuserid, updatedatetime";

    private static final String GLOBAL_UPDATE_DEVICE_DATA_FIELDS =
            UPDATE_DEVICE_DATA_FIELDS + ",families";

    private static final String DEVICE_DATA_NO_VALUE_FIELDS =
            "acpid, datacategory, devicehandle, dataname, ownercsuserid, createddatetime, updatedatetime";

    /**
     * Serves the add cases and also UPDATE_DEVICE and GLOBAL_UPDATE_DEVICE. A CQL INSERT
     * overwrites the listed columns of any row with the same key.
     */
    private static final String INSERT_DEVICE_QRY =
            "INSERT INTO __KEYSPACE__.device";
    private static final String DELETE_DEVICE_QRY =
            "DELETE FROM __KEYSPACE__.device";

    //get all devices for public data category, for SMEM
    public static final String GET_DEVICE_QRY_FOR_SMEM_WITH_DATACATEGORY_AND_LIMIT =
            "SELECT " + SMEM_DEVICE_DATA_FIELDS
                    + " FROM __KEYSPACE__.device"
                    + " WHERE datacategory=?"
                    + " LIMIT ?"
                    + " ALLOW FILTERING";
    //get all devices for public data category, for SMEM
    public static final String GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_AND_DATACATEGORY_AND_LIMIT =
            "SELECT " + SMEM_DEVICE_DATA_FIELDS
                    + " FROM __KEYSPACE__.device"
                    + " WHERE TOKEN("
                    + ACP_ID
                    + ") > TOKEN(?) AND datacategory=? LIMIT ? ALLOW FILTERING";
    //get config data for SMEM
    public static final String GET_DEVICE_QRY_FOR_SMEM_FOR_ACP_DATACATEGORY_AND_HANDLE_RANGE =
            "SELECT " + SMEM_DEVICE_DATA_FIELDS
                    + " FROM __KEYSPACE__.device"
                    + " WHERE "
                    + ACP_ID
                    + " = ?"
                    + " AND datacategory = ?"
                    + " AND deviceHandle >= ?";

    //get all config data for SMGR
    public static final String GET_DEVICE_QRY_FOR_SMGR_FOR_ACP_DATACATEGORY_AND_HANDLE_RANGE =
            "SELECT " + ALL_DEVICE_DATA_FIELDS
                    + " FROM __KEYSPACE__.device"
                    + " WHERE "
                    + ACP_ID
                    + " = ?"
                    + " AND datacategory = ?"
                    + " AND deviceHandle >= ?"
                    + " AND deviceHandle < ?";

    /**
     * Reads all eight columns. The GET cases below append one of the WHERE constants to it.
     */
    public static final String GET_DEVICE_QRY =
            "SELECT " + ALL_DEVICE_DATA_FIELDS + " FROM __KEYSPACE__.device";

    public static final String GET_DEVICE_QRY_WITH_FAMILIES =
            "SELECT " + ALL_DEVICE_DATA_FIELDS_WITH_FAMILIES
                    + " FROM __KEYSPACE__.device";

    /**
     * Leaves out datavalue, for reads that need only the keys, owner and timestamps.
     */
    public static final String GET_DEVICE_QRY_NO_VALUES =
            "SELECT " + DEVICE_DATA_NO_VALUE_FIELDS
                    + " FROM __KEYSPACE__.device";

    private static final String UPDATE_DEVICE_QRY =
            "UPDATE __KEYSPACE__.device";

    /**
     * Each WHERE constant adds one key column to the one before it. Binding order is therefore
     * acpid, datacategory, devicehandle, dataname, up to the level chosen.
     */
    private static final String ONE_WHERE_CLAUSE_FIELD = " WHERE acpid=?";

    private static final String TWO_WHERE_CLAUSE_FIELDS =
            ONE_WHERE_CLAUSE_FIELD + " AND datacategory=?";

    private static final String THREE_WHERE_CLAUSE_FIELDS =
            TWO_WHERE_CLAUSE_FIELDS + " AND devicehandle=?";

    private static final String FOUR_WHERE_CLAUSE_FIELDS =
            THREE_WHERE_CLAUSE_FIELDS + " AND dataname=?";

    /**
     * The padding in ACP_ID supplies the spaces around it. The query returns each partition key
     * once.
     */
    private static final String GET_DISTINCT_ACP_IDS_FROM_KEYSPACE =
            "SELECT DISTINCT " + ACP_ID + " FROM __KEYSPACE__.device";

    public DeviceDataPreparedStatements(SessionDAO sessionDAO) {
        super(DeviceDataPreparedStatementType.class, sessionDAO);
    }

    @Override
    public PreparedStatement prepareStatement(
            DeviceDataPreparedStatementType queryType,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        // The switch has no default branch, so a type without a case sends an empty string to
        // prepareQuery.
        StringBuilder query = new StringBuilder();
        switch (queryType) {
        case ADD_DEVICE:
            query.append(INSERT_DEVICE_QRY);
            query.append(" (").append(ALL_DEVICE_DATA_FIELDS).append(")");
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
            break;
        case GLOBAL_ADD_DEVICE:
            query.append(INSERT_DEVICE_QRY);
            query.append(" (").append(ALL_DEVICE_DATA_FIELDS_WITH_FAMILIES)
                    .append(")");
            // Nine markers: the eight base columns plus families.
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?,?)");
            break;
        case DELETE_DEVICE_DATA_NAME:
            query.append(DELETE_DEVICE_QRY);
            query.append(FOUR_WHERE_CLAUSE_FIELDS);
            break;
        case DELETE_DEVICE_HANDLE:
            query.append(DELETE_DEVICE_QRY);
            query.append(THREE_WHERE_CLAUSE_FIELDS);
            break;
        case DELETE_DEVICE_DATA_CATEGORY:
            query.append(DELETE_DEVICE_QRY);
            query.append(TWO_WHERE_CLAUSE_FIELDS);
            break;
        case DELETE_ALL_DEVICES:
            query.append(DELETE_DEVICE_QRY);
            query.append(ONE_WHERE_CLAUSE_FIELD);
            break;
        case GET_DEVICE_DATA_NAME:
            query.append(GET_DEVICE_QRY);
            query.append(FOUR_WHERE_CLAUSE_FIELDS);
            break;
        case GET_DEVICE_DATA_NAME_WITH_FAMILIES:
            query.append(GET_DEVICE_QRY_WITH_FAMILIES);
            query.append(FOUR_WHERE_CLAUSE_FIELDS);
            break;
        case GET_DEVICE_HANDLE:
            query.append(GET_DEVICE_QRY);
            query.append(THREE_WHERE_CLAUSE_FIELDS);
            break;
        case GET_DEVICE_HANDLE_WITH_FAMILIES:
            query.append(GET_DEVICE_QRY_WITH_FAMILIES);
            query.append(THREE_WHERE_CLAUSE_FIELDS);
            break;
        case GET_DEVICE_DATA_CATEGORY:
            query.append(GET_DEVICE_QRY);
            query.append(TWO_WHERE_CLAUSE_FIELDS);
            break;
        case GET_DEVICE_DATA_CATEGORY_WITH_FAMILIES:
            query.append(GET_DEVICE_QRY_WITH_FAMILIES);
            query.append(TWO_WHERE_CLAUSE_FIELDS);
            break;
        // Token paging: the first marker takes an ACP ID, and rows come back only from partitions
        // with a higher token. They are filtered by datacategory and capped by the limit, so
        // passing in the last acpid of one page reads the next page.
        case GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_LIMIT:
            query.append(GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_AND_DATACATEGORY_AND_LIMIT);
            break;
        case GET_ALL_PUBLIC_FOR_SMEM_BY_DATACATEGORY_AND_LIMIT:
            query.append(GET_DEVICE_QRY_FOR_SMEM_WITH_DATACATEGORY_AND_LIMIT);
            break;
        // Only a lower bound: returns handles from the bound value onward within the given ACP ID
        // and category.
        case GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE:
            query.append(GET_DEVICE_QRY_FOR_SMEM_FOR_ACP_DATACATEGORY_AND_HANDLE_RANGE);
            break;
        case GET_ALL_DEVICES:
            query.append(GET_DEVICE_QRY);
            query.append(ONE_WHERE_CLAUSE_FIELD);
            break;
        case GET_ALL_DEVICES_WITH_FAMILIES:
            query.append(GET_DEVICE_QRY_WITH_FAMILIES);
            query.append(ONE_WHERE_CLAUSE_FIELD);
            break;
        case GET_ALL_DEVICES_NO_VALUES:
            query.append(GET_DEVICE_QRY_NO_VALUES);
            query.append(ONE_WHERE_CLAUSE_FIELD);
            break;
        // Half-open range with four markers: acpid, datacategory, then the lower and upper handle.
        // With bounds h10 and h20, handle h10 is returned and h20 is not.
        case GET_ALL_CONFIG_FOR_SMGR_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE:
            query.append(GET_DEVICE_QRY_FOR_SMGR_FOR_ACP_DATACATEGORY_AND_HANDLE_RANGE);
            break;
        case UPDATE_DEVICE:
            // An INSERT used as an update. createddatetime is not listed, so it keeps its stored
            // value while the seven listed columns are overwritten.
            query.append(INSERT_DEVICE_QRY);
            query.append(" (").append(UPDATE_DEVICE_DATA_FIELDS).append(")");
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?)");
            break;
        case GLOBAL_UPDATE_DEVICE:
            query.append(INSERT_DEVICE_QRY);
            query.append(" (").append(GLOBAL_UPDATE_DEVICE_DATA_FIELDS)
                    .append(")");
            // Eight markers: the seven update columns plus families.
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?,?)");
            break;
        case UPDATE_DEVICE_TIMESTAMP:
            query.append(UPDATE_DEVICE_QRY);
            // Bind updatedatetime first, then the four key values.
            query.append(" SET updatedatetime=?");
            query.append(FOUR_WHERE_CLAUSE_FIELDS);
            break;
        case GET_ALL_ACP_IDS_FROM_KEYSPACE:
            query.append(GET_DISTINCT_ACP_IDS_FROM_KEYSPACE);
            break;
        }
        return prepareQuery(query.toString(), keyspaceBuilder);
    }
}
