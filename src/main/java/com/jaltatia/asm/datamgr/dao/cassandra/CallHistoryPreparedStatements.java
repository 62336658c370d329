/*
 * Builds the CQL text for each call-history statement type and hands it, with the keyspace
 * builder, to prepareQuery from the PreparedStatements base. The statements work on two tables:
 * calllog, holding one row per set_id and entry id, and calllogids, holding a collection of entry
 * IDs for each set_id. Each enum constant picks one switch case, which joins a shared prefix
 * constant with a WHERE, LIMIT or VALUES suffix. The __KEYSPACE__ token is still in the text when
 * it is passed on. Callers must bind values in the order of the ? markers in the chosen text.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

public class CallHistoryPreparedStatements extends
        PreparedStatements<CallHistoryPreparedStatementType> {
    private static final String CALLLOG_CF = "__KEYSPACE__.calllog";
    private static final String CALLLOGIDS_CF = "__KEYSPACE__.calllogids";
    private static final String ADD_CALLHISTORY_QRY =
            "INSERT INTO __KEYSPACE__.calllog";
    private static final String UPD_CALLLOGIDS_QRY =
            "UPDATE __KEYSPACE__.calllogids SET ids=ids";
    /**
     * This order fixes the column positions of every call-log SELECT result. It differs from the
     * insert order used by ADD_CALLLOG, so reading and writing code map positions separately.
     */
    private static final String GET_CALLHISTORY_FIELDS =
            "id,datetime,duration,dialog_id,local_number,number,name,type,bridged,privacy,avext";
    private static final String GET_CALLHISTORY_QRY = "SELECT "
            + GET_CALLHISTORY_FIELDS + " FROM __KEYSPACE__.calllog";

    /**
     * The same eleven columns with is_global_migrated appended last, so code that reads the plain
     * query by position still lines up for the first eleven.
     */
    private static final String GET_CALLHISTORY_QRY_WITH_GLOBALMIGRATED = "SELECT "
            + GET_CALLHISTORY_FIELDS + ",is_global_migrated FROM __KEYSPACE__.calllog";

    private static final String GET_CALLLOGIDS_QRY =
            "SELECT ids FROM __KEYSPACE__.calllogids";
    private static final String DELETE_CALLLOG_QRY =
            "DELETE FROM __KEYSPACE__.calllog";
    private static final String DELETE_CALLLOGIDS_QRY =
            "DELETE FROM __KEYSPACE__.calllogids";
    private static final String SELECT_COMMPROF_SETIDS =
            "SELECT DISTINCT set_id from __KEYSPACE__.calllogids";
    private static final String SELECT_COUNT_CALLLOGIDS =
            "SELECT count(*) FROM __KEYSPACE__.calllogids";

    private static final String USING_NO_TTL = "using TTL 0";

    public CallHistoryPreparedStatements(SessionDAO sessionDAO) {
        super(CallHistoryPreparedStatementType.class, sessionDAO);
    }

    @Override
    public PreparedStatement prepareStatement(
            CallHistoryPreparedStatementType queryType,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        // The switch has no default branch, so a type without a case leaves the builder empty and
        // an empty string reaches prepareQuery.
        StringBuilder query = new StringBuilder();
        switch (queryType) {
        case ADD_CALLLOG:
            query.append(ADD_CALLHISTORY_QRY);
            // Twelve columns take twelve markers. Bind set_id first, then id, duration, bridged,
            // privacy and the rest in this listed order.
            query.append(
                    " (set_id,id,duration,bridged,privacy,datetime,dialog_id,local_number,number,name,type,avext)");
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            break;
        case ADD_CALLLOGIDS:
            query.append(UPD_CALLLOGIDS_QRY);
            // Produces SET ids=ids+? WHERE set_id=?, which adds to the ids collection. The
            // collection value binds before set_id.
            query.append("+? WHERE set_id=?");
            break;
        case DELETE_CALLLOGIDS_SETID:
            query.append(DELETE_CALLLOGIDS_QRY);
            query.append(" WHERE set_id=?");
            break;
        case DELETE_CALLLOGIDS_SETID_ID:
            query.append(UPD_CALLLOGIDS_QRY);
            // The same UPDATE with a minus removes the bound IDs from the collection and keeps the
            // row. DELETE_CALLLOGIDS_SETID is the case that drops the whole row.
            query.append("-? WHERE set_id=?");
            break;
        case DELETE_CALLLOG_SETID:
            query.append(DELETE_CALLLOG_QRY);
            // Strictly greater than: with a bound id of 100, entries 101 and up are deleted and
            // 100 stays.
            query.append(" WHERE set_id=? AND id > ?");
            break;
        case DELETE_CALLLOG_SETID_ID:
            query.append(DELETE_CALLLOG_QRY);
            query.append(" WHERE set_id=? AND id=?");
            break;
        case DELETE_ALL_CALLLOG_SETID:
            query.append(DELETE_CALLLOG_QRY);
            query.append(" WHERE set_id=?");
            break;
        case GET_CALLLOG:
            query.append(GET_CALLHISTORY_QRY);
            query.append(" WHERE set_id=?");
            break;
        case GET_CALLLOGIDS:
            query.append(GET_CALLLOGIDS_QRY);
            query.append(" WHERE set_id=?");
            break;
        case GET_CALLLOG_LIMIT:
            query.append(GET_CALLHISTORY_QRY);
            query.append(" WHERE set_id=? LIMIT ?");
            break;
        case GET_SETID_CALLLOGIDS:
            query.append(SELECT_COMMPROF_SETIDS);
            break;
        case GET_USERID_COUNT_CALLLOGIDS:
            query.append(SELECT_COUNT_CALLLOGIDS);
            query.append(" WHERE set_id = ? ALLOW FILTERING");
            break;
        case GET_MIGRATION_CALLLOG:
            query.append(GET_CALLHISTORY_QRY_WITH_GLOBALMIGRATED);
            // Inclusive bound: with an id of 100, rows with ids up to and including 100 come back,
            // each with its is_global_migrated value.
            query.append(" WHERE set_id=? AND id <= ?");
            break;
        case SET_MIGRATION_CALLLOG:
            query.append(ADD_CALLHISTORY_QRY);
            // Writes only these four columns, so the other columns of an existing row keep their
            // values. USING_NO_TTL follows so that this write has no expiry.
            query.append(" (set_id,id,datetime,is_global_migrated)");
            query.append(" VALUES(?, ?, ?, ?)");
            query.append(USING_NO_TTL);
            break;
        case CLEAR_MIGRATION_CALLLOG:
            query.append(DELETE_CALLLOG_QRY);
            // Same text as DELETE_CALLLOG_SETID_ID, so the whole row with that set_id and id is
            // removed, not just its flag.
            query.append(" WHERE set_id=? AND id=?");
            break;
        case GET_CALLLOG_WITH_GLOBALMIGRATED:
            query.append(GET_CALLHISTORY_QRY_WITH_GLOBALMIGRATED);
            query.append(" WHERE set_id=?");
            break;
        case GET_CALLLOG_LIMIT_WITH_GLOBALMIGRATED:
            query.append(GET_CALLHISTORY_QRY_WITH_GLOBALMIGRATED);
            query.append(" WHERE set_id=? LIMIT ?");
            break;
        }
        return prepareQuery(query.toString(), keyspaceBuilder);
    }
}
