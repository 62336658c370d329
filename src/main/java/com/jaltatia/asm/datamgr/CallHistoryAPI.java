/*
 * Declares operations for adding, reading, trimming, moving and deleting call logs addressed by a
 * CallHistoryKey, plus calls for keyspace TTL, set-id lookup and migration flags. Every method
 * declares DMException. CallHistoryDM is the implementation shown alongside it.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.ustore.CallHistoryKey;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface CallHistoryAPI {

    public List<CallLog> addCallHistory(CallHistoryKey callHistoryKeyInfo, Integer maxLogs, List<CallLog> callLogs)
            throws DMException;

    public List<CallLog> getCallHistory(CallHistoryKey callHistoryKeyInfo, Integer maxLogs) throws DMException;

    public void deleteCallHistoryById(CallHistoryKey callHistoryKeyInfo, List<UUID> callLogUuids)
            throws DMException;

    public void deleteCallHistoryByLimit(CallHistoryKey callHistoryKeyInfo, int maxLogs) throws DMException;

    public void deleteAllCallHistory(CallHistoryKey callHistoryKeyInfo) throws DMException;

    /**
     * In CallHistoryDM the single-argument form passes true here, and deleteCallHistoryByLimit
     * with a limit of 0 passes false.
     */
    public void deleteAllCallHistory(CallHistoryKey callHistoryKeyInfo, boolean deleteSpecialLog) throws DMException;

    public void moveCallHistory(CallHistoryKey oldCallHistoryKeyInfo, CallHistoryKey newCallHistoryKeyInfo)
            throws DMException;


    public void getSetIdsForKeyspace(UserStoreKeyspace keyspace, CassandraConnectionInfo cConnInfo, Collection<Long> ids) throws DMException;

    public List<CallLog> removeDuplicateCallHistoryRecords(CallHistoryKey key, List<CallLog> callLogsfromDB) throws DMException;

    public boolean checkAndSetTimeToLive(UserStoreKeyspace userDCKeyspace, long ttlSeconds) throws DMException ;

    public boolean calllogsMigratedToGlobalDC(long cscommprofilesetId) throws DMException;

    public void setMigrationCallLog( long cscommprofilesetId) throws DMException ;

    /**
     * In CallHistoryDM the two-argument getCallHistory passes false here; true asks the store for
     * one more log than maxLogs.
     */
    public List<CallLog> getCallHistory(CallHistoryKey key, Integer maxLogs, boolean includeSpecialCL)  throws DMException;
}
