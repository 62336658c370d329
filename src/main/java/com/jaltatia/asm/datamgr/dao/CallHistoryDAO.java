package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CallHistoryPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.CallHistoryPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CallHistoryKey;
import com.jaltatia.ustore.UStoreCommonConstants;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.utils.UUIDs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The call history of the user store: per comm profile set (CallHistoryKey) the calllog rows, one
 * per call keyed by its time UUID, and the set of those ids in calllogids. The global-migration
 * marker is a calllog row of the global_user_dc keyspace with the lowest time UUID as id; it has no
 * entry in calllogids.
 */
public class CallHistoryDAO extends SessionDAO {
    private static final Logger log = AsmLogger.getLogger(CallHistoryDAO.class);

    private static final String CALLLOG_TABLE = "calllog";

    private static final String GET_TTL_QRY =
            "SELECT default_time_to_live FROM system_schema.tables WHERE keyspace_name=? AND table_name=?";

    /**
     * A table option takes no bound value, so the TTL (a number) is appended to this text.
     */
    private static final String SET_TTL_QRY =
            "ALTER TABLE " + UStoreCommonConstants.KEYSPACE_MARKER + "." + CALLLOG_TABLE + " WITH default_time_to_live = ";

    /**
     * The lowest time UUID: time 0 of the time-UUID epoch (1582-10-15, in Unix milliseconds here)
     * with the lowest clock sequence and node. Every call's id sorts above it.
     */
    private static final UUID MIN_TIME_UUID = UUIDs.startOf(-12219292800000L);

    private static final UserStoreKeyspace globalUserDCKeyspace =
            new UserStoreKeyspace(UStoreCommonConstants.GLOBAL_USER_DC_KS);

    /**
     * The order of CallHistoryDM's timeBasedUUIDComparator, which its binary searches over
     * getCallLogIds rely on: the millisecond time, then UUID.compareTo. It can differ from the
     * store's order within one millisecond.
     */
    private static final Comparator<UUID> timeBasedUUIDComparator = new Comparator<UUID>() {

        @Override
        public int compare(UUID o1, UUID o2) {
            int rc = Long.compare(UUIDs.unixTimestamp(o1), UUIDs.unixTimestamp(o2));
            return rc != 0 ? rc : o1.compareTo(o2);
        }};

    private final CallHistoryPreparedStatements statements;

    public CallHistoryDAO(CassandraConnectionInfo connInfo) throws DMException {
        super(connInfo);
        this.statements = new CallHistoryPreparedStatements(this);
    }

    /**
     * The ids of key's calls, oldest first in the order of CallHistoryDM's timeBasedUUIDComparator;
     * an empty list when there are none.
     */
    public List<UUID> getCallLogIds(CallHistoryKey key) throws DMException {
        final String fcn_name = "getCallLogIds";
        List<UUID> ids = new ArrayList<UUID>();
        for (Row row : execute(fcn_name + " " + key,
                bind(CallHistoryPreparedStatementType.GET_CALLLOGIDS, key.getKeyspace(), key.getSetId()))) {
            ids.addAll(row.getSet(0, UUID.class));
        }
        Collections.sort(ids, timeBasedUUIDComparator);
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": " + key + " has " + ids.size() + " ids");
        }
        return ids;
    }

    /**
     * Deletes the logs and ids of deleteUuids (may be null), then writes addCallLogs and adds their
     * ids. A log without a UUID is given a new time-based one, set on the log.
     */
    public void updateCallLogs(CallHistoryKey key, List<UUID> deleteUuids, List<CallLog> addCallLogs) throws DMException {
        final String fcn_name = "updateCallLogs";
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": enter with key=" + key + ", deleteUuids=" + deleteUuids + ", addCallLogs.size()="
                    + addCallLogs.size());
        }
        deleteCallLogs(key, deleteUuids);
        if (addCallLogs.isEmpty()) {
            return;
        }
        Set<UUID> ids = new HashSet<UUID>();
        for (CallLog cl : addCallLogs) {
            if (cl.getUUID() == null) {
                cl.setUUID(UUIDs.timeBased());
            }
            // Column order of ADD_CALLLOG
            execute(fcn_name + " " + key, bind(CallHistoryPreparedStatementType.ADD_CALLLOG, key.getKeyspace(),
                    key.getSetId(), cl.getUUID(), cl.getDuration(), cl.getBridged(), cl.getPrivacy(), cl.getTimestamp(),
                    cl.getDialogId(), cl.getLocalNumber(), cl.getNumber(), cl.getName(), cl.getType(), cl.getAvext()));
            ids.add(cl.getUUID());
        }
        // The ids are added once their logs are written.
        execute(fcn_name + " " + key, bind(CallHistoryPreparedStatementType.ADD_CALLLOGIDS, key.getKeyspace(), ids,
                key.getSetId()));
    }

    /**
     * Deletes the logs of uuids and their ids; nothing for a null or empty list.
     */
    public void deleteCallLogs(CallHistoryKey key, List<UUID> uuids) throws DMException {
        final String fcn_name = "deleteCallLogs";
        if (uuids == null || uuids.isEmpty()) {
            return;
        }
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": " + key + ", uuids=" + uuids);
        }
        // The ids go first, so that no id names a deleted log.
        execute(fcn_name + " " + key, bind(CallHistoryPreparedStatementType.DELETE_CALLLOGIDS_SETID_ID, key.getKeyspace(),
                new HashSet<UUID>(uuids), key.getSetId()));
        for (UUID uuid : uuids) {
            execute(fcn_name + " " + key, bind(CallHistoryPreparedStatementType.DELETE_CALLLOG_SETID_ID, key.getKeyspace(),
                    key.getSetId(), uuid));
        }
    }

    /**
     * Deletes every log and id of key. The migration marker (id getMinTimeUUID()) is kept unless
     * deleteSpecialLog.
     */
    public void deleteAllCallLogs(CallHistoryKey key, boolean deleteSpecialLog) throws DMException {
        final String fcn_name = "deleteAllCallLogs";
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": " + key + ", deleteSpecialLog=" + deleteSpecialLog);
        }
        execute(fcn_name + " " + key, bind(CallHistoryPreparedStatementType.DELETE_CALLLOGIDS_SETID, key.getKeyspace(),
                key.getSetId()));
        if (deleteSpecialLog) {
            execute(fcn_name + " " + key, bind(CallHistoryPreparedStatementType.DELETE_ALL_CALLLOG_SETID,
                    key.getKeyspace(), key.getSetId()));
        } else {
            execute(fcn_name + " " + key, bind(CallHistoryPreparedStatementType.DELETE_CALLLOG_SETID, key.getKeyspace(),
                    key.getSetId(), MIN_TIME_UUID));
        }
    }

    /**
     * key's logs, oldest first, at most maxLogs of them (null: all), in a new modifiable list.
     */
    public List<CallLog> getCallHistory(CallHistoryKey key, Integer maxLogs) throws DMException {
        final String fcn_name = "getCallHistory";
        Statement statement = maxLogs == null
                ? bind(CallHistoryPreparedStatementType.GET_CALLLOG, key.getKeyspace(), key.getSetId())
                : bind(CallHistoryPreparedStatementType.GET_CALLLOG_LIMIT, key.getKeyspace(), key.getSetId(), maxLogs);
        List<CallLog> callLogs = new ArrayList<CallLog>();
        for (Row row : execute(fcn_name + " " + key, statement)) {
            CallLog cl = new CallLog();
            cl.setUUID(row.getUUID("id"));
            cl.setTimestamp(row.get("datetime", Long.class));
            cl.setDuration(row.get("duration", Integer.class));
            cl.setDialogId(row.getString("dialog_id"));
            cl.setLocalNumber(row.getString("local_number"));
            cl.setNumber(row.getString("number"));
            cl.setName(row.getString("name"));
            cl.setType(row.getString("type"));
            cl.setBridged(row.get("bridged", Boolean.class));
            cl.setPrivacy(row.get("privacy", Boolean.class));
            cl.setAvext(row.getString("avext"));
            callLogs.add(cl);
        }
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": " + key + ", maxLogs=" + maxLogs + " gives " + callLogs.size() + " logs");
        }
        return callLogs;
    }

    /**
     * The default_time_to_live of keyspace's table, in seconds (0: none).
     */
    public int getCurrentTTL(UserStoreKeyspace keyspace, String table) throws DMException {
        final String fcn_name = "getCurrentTTL";
        Row row = execute(fcn_name + " " + keyspace + "." + table,
                new SimpleStatement(GET_TTL_QRY, keyspace.getName(), table)).one();
        if (row == null) {
            String msg = fcn_name + ": no table " + table + " in " + keyspace;
            log.error(msg);
            throw new DMException(msg);
        }
        int ttl = row.getInt(0);
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": " + keyspace + "." + table + " has " + ttl);
        }
        return ttl;
    }

    /**
     * Sets the default_time_to_live of keyspace's calllog table to ttlSeconds when it differs;
     * true when it was set.
     */
    public boolean checkAndSetTimeToLive(UserStoreKeyspace keyspace, long ttlSeconds) throws DMException {
        final String fcn_name = "checkAndSetTimeToLive";
        if (getCurrentTTL(keyspace, CALLLOG_TABLE) == ttlSeconds) {
            return false;
        }
        execute(fcn_name + " " + keyspace, new SimpleStatement(
                SET_TTL_QRY.replace(UStoreCommonConstants.KEYSPACE_MARKER, keyspace.getName()) + ttlSeconds));
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": " + keyspace + " calllog TTL set to " + ttlSeconds);
        }
        return true;
    }

    /**
     * Adds to ids the distinct set ids of keyspace's calllogids, read through the nodes of connInfo
     * (null: the local node).
     */
    public void getSetIdsForKeyspace(UserStoreKeyspace keyspace, CassandraConnectionInfo connInfo,
            Collection<Long> ids) throws DMException {
        final String fcn_name = "getSetIdsForKeyspace";
        CallHistoryDAO dao = this;
        if (!CassandraConnectionInfo.orLocal(connInfo).equals(getConnectionInfo())) {
            dao = new CassandraDAOFactory<CallHistoryDAO>().getDAOInstance(connInfo, CallHistoryDAO.class);
            if (dao == null) {
                String msg = fcn_name + ": no DAO for " + connInfo;
                log.error(msg);
                throw new DMException(msg);
            }
        }
        for (Row row : dao.execute(fcn_name + " " + keyspace,
                dao.bind(CallHistoryPreparedStatementType.GET_SETID_CALLLOGIDS, keyspace))) {
            ids.add(row.getLong(0));
        }
    }

    /**
     * Writes the global-migration marker of setId in global_user_dc: a calllog row with id
     * getMinTimeUUID() and is_global_migrated set, which never expires.
     */
    public void setMigrationCallLog(long setId) throws DMException {
        final String fcn_name = "setMigrationCallLog";
        execute(fcn_name + " " + setId, bind(CallHistoryPreparedStatementType.SET_MIGRATION_CALLLOG, globalUserDCKeyspace,
                setId, MIN_TIME_UUID, UUIDs.unixTimestamp(MIN_TIME_UUID), true));
    }

    /**
     * True when setId's global-migration marker in global_user_dc is set.
     */
    public boolean calllogsMigratedToGlobalDC(long setId) throws DMException {
        final String fcn_name = "calllogsMigratedToGlobalDC";
        Row row = execute(fcn_name + " " + setId, bind(CallHistoryPreparedStatementType.GET_MIGRATION_CALLLOG,
                globalUserDCKeyspace, setId, MIN_TIME_UUID)).one();
        return row != null && row.getBool("is_global_migrated");
    }

    /**
     * The lowest time UUID, the id of the global-migration marker.
     */
    public UUID getMinTimeUUID() {
        return MIN_TIME_UUID;
    }

    private Statement bind(CallHistoryPreparedStatementType type, UserStoreKeyspace keyspace, Object... values)
            throws DMException {
        return statements.getPreparedStatement(type, keyspace).bind(values);
    }
}
