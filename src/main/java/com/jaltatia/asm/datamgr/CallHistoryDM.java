/*
 * Implements CallHistoryAPI by turning call-history requests into calls on a CallHistoryDAO,
 * obtained afresh from a CassandraDAOFactory for its connection info. Adding logs under a limit
 * merges new and stored log ids in UUID time order and deletes the oldest stored ones in the same
 * DAO update. Reading logs also removes near-duplicate records from the store before returning
 * them. Moving history reads from the old key, drops logs past the target table's TTL when the
 * target is the global_user_dc keyspace, writes them to the new key and then clears the old key.
 * The remaining methods are thin pass-throughs with finer-level logging.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.CallHistoryDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CallHistoryKey;
import com.datastax.driver.core.utils.UUIDs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CallHistoryDM implements CallHistoryAPI {

    private final Logger        log  = AsmLogger.getLogger(CallHistoryDM.class);
    /**
     * Each instance has its own factory, and getCallHistoryDAO asks it for a DAO on every call
     * rather than keeping one.
     */
    private CassandraDAOFactory<CallHistoryDAO> callHistoryDAOFactory = new CassandraDAOFactory<CallHistoryDAO>();
    private CassandraConnectionInfo cConnInfo = null;
    protected final SortByTimestampComparator sorter = new SortByTimestampComparator();   
    /**
     * moveCallHistory compares the target key's keyspace with this by equals to decide whether
     * expired logs must be filtered out.
     */
    private static final UserStoreKeyspace globalUserDCKeyspace = new UserStoreKeyspace("global_user_dc");
    
    public CallHistoryDM(CassandraConnectionInfo cConnInfo) {
        this.cConnInfo = cConnInfo;
    }

    /**
     * Leaves cConnInfo null, so the factory is handed null connection info.
     */
    public CallHistoryDM() {
    }
    
    // Orders call logs by ascending timestamp
    class SortByTimestampComparator implements Comparator<CallLog> {

          /**
           * Equal timestamps give 0, so a stable sort such as Collections.sort keeps such logs in
           * their input order.
           */
          @Override
          public int compare(CallLog callLog1, CallLog callLog2) {
              
              Long clTimestamp1 = callLog1.getTimestamp();
              Long clTimestamp2 = callLog2.getTimestamp();
              
              if(clTimestamp1.equals(clTimestamp2)) {
                  return 0;
              } else if(clTimestamp1 < clTimestamp2){
                  return -1;
              } else {
                  return 1;
              }
          }
    }
    
    /**
     * Orders time-based UUIDs by their embedded millisecond time and breaks ties with
     * UUID.compareTo, so two distinct UUIDs from the same millisecond never compare equal. That
     * exactness lets binarySearch in addCallHistory find one specific UUID. UUIDs.unixTimestamp
     * rejects UUIDs that are not time-based with IllegalArgumentException.
     */
    private Comparator<UUID> timeBasedUUIDComparator = new Comparator<UUID>() {

        @Override
        public int compare(UUID o1, UUID o2) {
            long t1 = UUIDs.unixTimestamp(o1);
            long t2 = UUIDs.unixTimestamp(o2);
            
            int rc = Long.compare(t1, t2);
            if (rc == 0) {
                rc = o1.compareTo(o2);
            }
            
            return rc;
        }};
    
    /**
     * Lets CallLog lists be sorted and binary-searched by UUID alone, so a probe CallLog with only
     * its UUID set is enough for a lookup.
     */
    private Comparator<CallLog> callLogComparatorByUUID = new Comparator<CallLog>() {

        @Override
        public int compare(CallLog o1, CallLog o2) {
            return timeBasedUUIDComparator.compare(o1.getUUID(), o2.getUUID());
        }};
        
    /**
     * Writes callLogs under key in one DAO update and returns the list actually written. A null
     * key only logs a warning and returns null. A null maxLogs writes every given log and deletes
     * nothing, and a maxLogs of zero or less throws IllegalArgumentException. When stored plus new
     * logs exceed maxLogs, the oldest entries by UUID time are dropped: stored ones are deleted
     * and new ones are left out. New logs with no UUID are kept, up to maxLogs of them.
     */
    @Override
    public List<CallLog> addCallHistory(CallHistoryKey key, Integer maxLogs, List<CallLog> callLogs) throws DMException {
        final String fcn_name = "addCallHistory";
        final boolean isFiner = this.log.isFinerEnabled();
        final boolean isFinest = this.log.isFinestEnabled();
        long startTime = 0;
        
        if (isFiner) {
            log.finer("addCallHistory: enter with key=" + key + ", maxLog=" + maxLogs + ", callLogs.size()=" + callLogs.size());
        }
        if (key == null) {
            this.log.warn("addCallHistory: key was null ");
            return null;
        }
            
        List<UUID> deleteUuids = null;
        int numToDelete = 0;
        CallHistoryDAO dao = this.getCallHistoryDAO();
        // Stays the caller's own list when no trimming is needed, so the return value may be that
        // same list.
        List<CallLog> addCallLogs = callLogs;
        
        if ( maxLogs != null ) {
            // Limit callLogs for add will cause some existing logs to be deleted. 
            if ( maxLogs <= 0 ) {
                throw new IllegalArgumentException("maxLogs is <= 0: " + maxLogs);
            }
            if (isFinest) {
                startTime = System.currentTimeMillis();
            }
            // The binarySearch lookups below rely on these ids being ascending by
            // timeBasedUUIDComparator.
            List<UUID> existingUuids = dao.getCallLogIds(key);
            if (isFinest) {
                long endTime = System.currentTimeMillis();
                log.finest("addCallHistory: dao.getCallLogIds took " + (endTime-startTime) + "ms, existingUuids.size=" + existingUuids.size());
            }
            // Example: 3 stored logs, maxLogs 4, and 3 new logs of which 2 have UUIDs gives
            // totalNum 6, so trimming runs.
            int totalNum = existingUuids.size() + callLogs.size(); 
            if ( totalNum > maxLogs ) {
                addCallLogs = new ArrayList<CallLog>(callLogs.size());
                ArrayList<UUID> allUuids = new ArrayList<UUID>(existingUuids.size() + callLogs.size());
                ArrayList<CallLog> callLogsWithUUID = null;
                for ( CallLog cl : callLogs ) {
                    UUID uuid = cl.getUUID();
                    if ( uuid != null ) {
                        // The CallLog instance has a UUID. Use the UUID to do the sorting.
                        allUuids.add(cl.getUUID());
                        if ( callLogsWithUUID == null ) {
                            callLogsWithUUID = new ArrayList<CallLog>();
                        }
                        callLogsWithUUID.add(cl);
                    }
                    else {
                        // The CallLog instance doesn't have a UUID. Save it in addCallLogs now.
                        addCallLogs.add(cl);
                    }
                }
                int addCallLogsSize = addCallLogs.size();
                // This cap keeps numToDelete no larger than allUuidsSize, so the iterator below
                // never runs past the end. For example, 6 UUID-less logs with maxLogs 4 keep the
                // last 4 in list order.
                if ( addCallLogsSize > maxLogs ) {
                    // Too many callLogs by themselves, so have to limit number even if UUID wasn't set.
                    addCallLogs = addCallLogs.subList(addCallLogsSize - maxLogs, addCallLogsSize);
                    addCallLogsSize = maxLogs;
                }
                allUuids.addAll(existingUuids);
                int allUuidsSize = allUuids.size();
                Collections.sort(allUuids, timeBasedUUIDComparator);
                
                // Existing logs among the oldest numToDelete UUIDs get deleted
                deleteUuids = new ArrayList<UUID>();
                // Continuing the example, 5 UUIDs plus 1 UUID-less log minus 4 gives 2. The two
                // oldest UUIDs go: a stored one is deleted and a new one is skipped, leaving 4
                // logs.
                numToDelete = allUuidsSize + addCallLogsSize - maxLogs;
                if (isFinest) {
                    log.finest("addCallHistory: allUuidsSize=" + allUuidsSize + ", numToDelete=" + numToDelete + ", addCallLogsSize=" + addCallLogsSize);
                }
                ListIterator<UUID> it = allUuids.listIterator();
                int idx = 0;
                // Delete the earliest callLogs' UUIDs
                for (idx=0; idx < numToDelete; idx++) {
                    UUID uuid = it.next();
                    // Only ids present in the store are queued for deletion; a new log whose UUID
                    // falls in this oldest range is simply not written.
                    if ( Collections.binarySearch(existingUuids, uuid, timeBasedUUIDComparator) >= 0) {
                        // Mark this UUID for deletion.
                        deleteUuids.add(uuid);
                    }
                }
                
                // Keep the new logs whose UUIDs are among the remaining newest entries
                if ( callLogsWithUUID != null ) {
                    // The lookup needs callLogsWithUUID ascending by UUID time.
                    Collections.sort(callLogsWithUUID, callLogComparatorByUUID);
                    // Reused as a search probe only and never added.
                    CallLog cl = new CallLog();
                    // Continues with the same iterator from index numToDelete, so only the newest
                    // UUIDs are checked. Matching new logs are appended after the UUID-less ones,
                    // in ascending UUID time.
                    for ( ; idx < allUuidsSize; idx++ ) {
                        UUID uuid = it.next();
                        cl.setUUID(uuid);
                        int curIdx = Collections.binarySearch(callLogsWithUUID, cl, callLogComparatorByUUID);
                        if ( curIdx >= 0 ) {
                            addCallLogs.add(callLogsWithUUID.get(curIdx));
                        }
                    }
                }
                if (isFinest) {
                    log.finest("addCallHistory: deleteUuids="+deleteUuids + " , addCallLogs=" + addCallLogs);
                }
            }
        }
        
        if (isFinest) {
            startTime = System.currentTimeMillis();
            log.finest("addCallHistory: We will now update the call logs for: " + key);
        }
        // deleteUuids is null when no trimming was done; deletes and adds reach the DAO in this
        // single call.
        dao.updateCallLogs(key, deleteUuids, addCallLogs);
        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest("addCallHistory: dao.updateCallLogs took " + (endTime-startTime) + "ms, deleteUuids.size=" + ((deleteUuids!=null)?deleteUuids.size():-1));
        }
                
        if (isFiner) {
            this.log.finer("addCallHistory: leave, addCallLogs.size = " + addCallLogs.size());
        }

        return addCallLogs;
    }

    /**
     * Passes the ids straight to the DAO; removeDuplicateCallHistoryRecords also uses this to drop
     * duplicates from the store.
     */
    @Override
    public void deleteCallHistoryById(CallHistoryKey key, List<UUID> callLogUuids) throws DMException {
        
        CallHistoryDAO dao = this.getCallHistoryDAO();
        dao.deleteCallLogs(key, callLogUuids);
    }

    /**
     * Trims stored logs under key to at most maxLogs. A null key only logs a warning. A limit of 0
     * clears the logs through deleteAllCallLogs with deleteSpecialLog false.
     */
    @Override
    public void deleteCallHistoryByLimit(CallHistoryKey key, int maxLogs) throws DMException {
        final String fcn_name = "deleteCallHistoryByLimit";
        final boolean isFiner = this.log.isFinerEnabled();
        
        if (isFiner) {
            log.finer("deleteCallHistoryByLimit: enter with key=" + key + ", maxLogs=" + maxLogs);
        }
        if (key == null) {
            log.warn("deleteCallHistoryByLimit: key was null ");
            return;       
        }

        CallHistoryDAO dao = this.getCallHistoryDAO();
        if ( maxLogs == 0 ) {
            // Limit of 0 means delete existing logs
            dao.deleteAllCallLogs(key, false);
        }
        else {
            List<UUID> deleteUuids = null;
            List<UUID> allUuids = dao.getCallLogIds(key);
            // The first numToDelete ids in the DAO's order are deleted. For example, 7 stored ids
            // with maxLogs 5 deletes the first 2, and 5 or fewer stored ids deletes nothing.
            int numToDelete = allUuids.size() - maxLogs;
            if ( numToDelete > 0 ) {
                deleteUuids = allUuids.subList(0, numToDelete);
                dao.deleteCallLogs(key, deleteUuids);
            }
        }
        
        if (isFiner) {
            log.finer("deleteCallHistoryByLimit: leave");
        }
    }
    
    /**
     * Same as the three-argument form with includeSpecialCL false.
     */
    @Override
    public List<CallLog> getCallHistory(CallHistoryKey key, Integer maxLogs) throws DMException {
        return getCallHistory(key, maxLogs, false);
    } 
    
    /**
     * Reads up to maxLogs logs for key, then removes near-duplicates from both the returned list
     * and the store. A read can therefore delete rows and return fewer than maxLogs entries. A
     * null key only logs a warning and returns null.
     */
    @Override
    public List<CallLog> getCallHistory(CallHistoryKey key, Integer maxLogs, boolean includeSpecialCL) throws DMException {
        final String fcn_name = "getCallHistory";
        final boolean isFiner = this.log.isFinerEnabled();
        final boolean isFinest = this.log.isFinestEnabled();
        
        if (isFiner) {
            log.finer("getCallHistory: enter with key =" + key + ", maxLogs=" + maxLogs);
        }
        if (key == null) {
            log.warn("getCallHistory: key was null ");
            return null;
        }
        
        CallHistoryDAO dao = getCallHistoryDAO();
        // Asks the DAO for one more log than requested, e.g. 100 becomes 101.
        if (includeSpecialCL) {
            maxLogs++;
        }
        List<CallLog> allCallLogs = dao.getCallHistory(key, maxLogs);
        if (isFinest) {
            log.finest("getCallHistory: DB returned callLogs.size()=" + allCallLogs.size());
        }
        
        List<CallLog> trimmedCallLogs = removeDuplicateCallHistoryRecords(key, allCallLogs);
        
        if (isFiner) {
            log.finer("getCallHistory: leave, trimmed callLogs.size()=" + trimmedCallLogs.size());
        }
        return trimmedCallLogs;
    }

    /**
     * Copies up to 100 logs from oldKey to newKey, then deletes all history under oldKey with the
     * special log included; equal keys do nothing. The add runs before the delete, so a
     * DMException from addCallHistory leaves the old logs in place. The delete also runs when
     * every read log had expired, and it clears everything under oldKey, including logs beyond the
     * 100 read.
     */
    @Override
    public void moveCallHistory(CallHistoryKey oldKey, CallHistoryKey newKey) throws DMException {
        final String fcn_name = "moveCallHistory";
        final boolean isFinest = this.log.isFinestEnabled();
                
        if(oldKey.equals(newKey)) {
            return;
        }
        // This read also deletes duplicates under oldKey via removeDuplicateCallHistoryRecords.
        List<CallLog> oldKSCallLogs = getCallHistory(oldKey, 100);
        if ( oldKSCallLogs != null && ! oldKSCallLogs.isEmpty() ) {
            List<CallLog> updatedOldKSCallLogs = null;
            //Filter out the callLogs that are already expired, if changing from local user dc keyspace to global user dc keyspace and ttl is set
            if(newKey.getKeyspace().equals(globalUserDCKeyspace)) {
                updatedOldKSCallLogs = filterOutExpiredCallLogs(newKey, oldKSCallLogs);
            }
            else {
                updatedOldKSCallLogs = oldKSCallLogs;
            }
            if(updatedOldKSCallLogs != null && ! updatedOldKSCallLogs.isEmpty()) {
                if (isFinest) {
                    log.finest("moveCallHistory : size of updated callLogs of oldKeyspace after removing expired callLogs is : " + updatedOldKSCallLogs.size());
                }
                // The limit of 100 applies to the combined history under newKey, so its oldest
                // stored logs may be deleted.
                addCallHistory(newKey, 100, updatedOldKSCallLogs);
            }
            else if (isFinest) {
                log.finest("moveCallHistory: All the callLogs of keyspace : " + oldKey.getKeyspace().getName() + " is expired. Nothing to move. updatedOldKSCallLogs : " + (updatedOldKSCallLogs == null ? 0 : updatedOldKSCallLogs.size()));
            }
            deleteAllCallHistory(oldKey);
        } else {
            if (isFinest) {
                log.finest("moveCallHistory: Tried to move the user's Call Logs, but no call logs were found for oldCallHistoryKeyInfo: " + oldKey);
            }
        }
    }

    /**
     * This function is used to check if the callLogs are already expired or not based on provided maximum value of TTL for calllogs table. and it is executed only when we change the keyspace from local user DC to global_user_dc  
     *
     * @param newKey - new CallHistoryKey to check current ttl value set for calllogs table
     * @param callLogs - call logs of old user dc keyspace to check for expiration
     * @return list of call logs filtered out if not expired already.
     * @throws DMException
     */
    protected List<CallLog> filterOutExpiredCallLogs(CallHistoryKey newKey, List<CallLog> callLogs) throws DMException {
        String fcn_name = "filterOutExpiredCallLogs";
        long currentCLTime;
        long currentTime;
        long calllogTimestamp;
        boolean isFinest = this.log.isFinestEnabled();
        boolean isFiner = this.log.isFinerEnabled();
        int expiredCLCount = 0;
        
        List<CallLog> filteredCallLogs = null;
        CallHistoryDAO dao = this.getCallHistoryDAO();
        // The TTL is read for the target keyspace's calllog table. A value of 0 or less means no
        // filtering, and the input list is returned unchanged.
        long currentTTL = dao.getCurrentTTL(newKey.getKeyspace(), "calllog");

        if(currentTTL > 0) {
            currentTime = System.currentTimeMillis();

            for (CallLog calllog : callLogs) {
                currentCLTime = 0;
                calllogTimestamp = 0;
                try {
                    // A UUID that is not time-based is caught here and leaves the timestamp at 0.
                    // Its age is then the whole time since the epoch, so it is dropped unless the
                    // TTL exceeds that.
                    calllogTimestamp = UUIDs.unixTimestamp(calllog.getUUID());
                } catch(IllegalArgumentException e) {
                    this.log.warn(fcn_name + " : provided argument calllog.getUUID - " + calllog.getUUID() + " is Illegal, for UUIDs.unixTimestamp()");
                }
                // A timestamp at or after now keeps the age at 0, so such a log is always kept
                // while the TTL is positive.
                if(calllogTimestamp < currentTime) {
                    // The age is truncated to whole seconds, e.g. 86399999 ms becomes 86399.
                    currentCLTime = TimeUnit.MILLISECONDS.toSeconds(currentTime - calllogTimestamp);
                }

                // A log whose age equals the TTL counts as expired. With a TTL of 86400, an age of
                // 90000 drops the log and an age of 86399 keeps it.
                if(currentTTL <= currentCLTime) {
                    expiredCLCount++;
                    if(isFinest) {
                        this.log.finest(fcn_name + " : calllog - " + calllog + ", is expired with currentCLTime - " + currentCLTime);
                    }
                }
                else {
                    if(filteredCallLogs == null) {
                        filteredCallLogs = new ArrayList<CallLog>();
                    }
                    filteredCallLogs.add(calllog);
                }
            }
        }
        else {
            filteredCallLogs = callLogs;
        }
        if(isFiner) {
            this.log.finer(fcn_name + " : count of expired callLogs is - " + expiredCLCount );
        }
        // Returns null rather than an empty list when every log has expired; moveCallHistory
        // checks for both.
        return filteredCallLogs;
    }

    /**
     * Deletes everything under key with deleteSpecialLog true.
     */
    @Override
    public void deleteAllCallHistory(CallHistoryKey key) throws DMException {
        deleteAllCallHistory(key, true);
    }
    @Override
    public void deleteAllCallHistory(CallHistoryKey key, boolean deleteSpecialLog) throws DMException {
        CallHistoryDAO dao = this.getCallHistoryDAO();
        dao.deleteAllCallLogs(key, deleteSpecialLog);
    }
    
    /**
     * Asks the factory for a DAO on each call, using the cConnInfo field. A null DAO is logged and
     * turned into a DMException, so callers never receive null.
     */
    protected CallHistoryDAO getCallHistoryDAO() throws DMException {
        final String fcn_name = "getCallHistoryDAO";
        
        CallHistoryDAO dao = this.callHistoryDAOFactory.getDAOInstance(cConnInfo, CallHistoryDAO.class);
        if ( dao == null ) {
            String msg = "getCallHistoryDAO: getDAOInstance failed, cConnInfo=" + cConnInfo;
            log.error(msg);
            throw new DMException(msg);
        }
        
        return dao;
    }
    
    /**
     * The cConnInfo field is used to get the DAO, while the cConnInfo parameter is passed through
     * to it; the two can differ.
     */
    @Override
    public void getSetIdsForKeyspace(UserStoreKeyspace keyspace,
            CassandraConnectionInfo cConnInfo, Collection<Long> ids) throws DMException {
       CallHistoryDAO dao = this.getCallHistoryDAO();
       dao.getSetIdsForKeyspace(keyspace, cConnInfo, ids);
    }

    /**
     * Removes duplicates from callLogsfromDB in place and returns the same list, so the list must
     * be modifiable. The removed logs' UUIDs are then deleted from the store in one call. Each log
     * is compared with the later entries up to the first one more than 5000 ms newer. An empty or
     * one-entry list is returned as is, without touching the store.
     */
    @Override
    public List<CallLog> removeDuplicateCallHistoryRecords(CallHistoryKey key, List<CallLog> callLogsfromDB) throws DMException {
        
        final String fcn_name = "removeDuplicateCallHistoryRecords";
        final boolean isFiner = this.log.isFinerEnabled();
        final boolean isFinest = this.log.isFinestEnabled();
        List<UUID> uuidsToDelete = null;
        
        if(isFiner) {
            this.log.finer(fcn_name + ": Enter with Call History Key: " + key + " and callLogsfromDB size: " + callLogsfromDB.size());
        }
        
        CallLog currentCallLog, compareCallLog;
        
        for (int i = 0; i < callLogsfromDB.size() - 1; i++) {
            currentCallLog = callLogsfromDB.get(i);
            
            if (isFinest) {
                this.log.finest(fcn_name + ": callLog from the DB #" + i + ": " + currentCallLog);
            }

            for (int j = i + 1; j < callLogsfromDB.size();) {
                compareCallLog = callLogsfromDB.get(j);

                if (isFinest) {
                    this.log.finest(fcn_name + ": callLog from the DB #" + j + ": " + compareCallLog
                            + " to compare with the previous call log to see if it's a duplicate or not.");
                }
                // Only call logs within 5 seconds of each other are checked for duplication
                if (compareCallLog.getTimestamp() - currentCallLog.getTimestamp() <= 5000) {
                    if (currentCallLog.isDuplicateCallLogByFieldEquality(compareCallLog)) {
                        
                        if (isFinest) {
                            this.log.finest(fcn_name + ": Found callLog to remove because it's a duplicate.");
                        }
                        
                        if ( uuidsToDelete == null ) {
                            uuidsToDelete = new ArrayList<UUID>();
                        }

                        // Of a duplicate pair, the log with a dialog id is kept. When both or
                        // neither have one, the later entry in the list is removed.
                        if (currentCallLog.getDialogId() == null && compareCallLog.getDialogId() != null) {
                            uuidsToDelete.add(currentCallLog.getUUID());
                            // i was below size minus 1 before this removal, so index i still holds
                            // an entry afterwards.
                            callLogsfromDB.remove(i);
                            // The next log takes the removed one's place and is compared afresh.
                            currentCallLog = callLogsfromDB.get(i);
                            // Example: [A at 0 ms without a dialog id, B at 2000 ms with one, C at
                            // 9000 ms]. A is removed, B becomes current, and C is 7000 ms newer,
                            // which ends the scan.
                            j = i + 1;
                           
                        } else if (currentCallLog.getDialogId() != null && compareCallLog.getDialogId() == null) {
                            uuidsToDelete.add(compareCallLog.getUUID());
                            // j is not advanced, since the removal shifts the next entry into
                            // position j.
                            callLogsfromDB.remove(j);
                        } else {
                            //The compareCallLog will get deleted as part of the history, when we delete the uuidsToDelete List
                            uuidsToDelete.add(compareCallLog.getUUID());
                            callLogsfromDB.remove(j);
                        }
                    } else {
                        if (isFinest) {
                            this.log.finest(fcn_name + ": The two call logs we just compared don't match, so the callLogsfromDB size remains the same. ");
                        }
                        j++;
                    }
                } else {
                    
                    if (isFinest)
                        this.log.finest(fcn_name + ": The timestamps of the call Logs are more than 5 seconds apart, move onto the next one."); 
                    
                    // Setting j to the size ends the inner loop, so later entries are not compared
                    // with this log.
                    j = callLogsfromDB.size(); //end loop
                }
            }
        }
        
        if (isFinest) {
            this.log.finest(fcn_name + ": Final callLogsfromDB size: " + callLogsfromDB.size());
        }
        if (uuidsToDelete != null && ! uuidsToDelete.isEmpty()) {
            if (isFinest) {
                this.log.finest(fcn_name + ": uuidsToDelete size: " + uuidsToDelete.size());
            }
            deleteCallHistoryById(key, uuidsToDelete);
        }
        if (isFiner) {
            this.log.finer(fcn_name + ": Leaving");
        }    
        return callLogsfromDB;
    }
    
    /**
     * Rejects a negative TTL with IllegalArgumentException. Zero and above go to the DAO, whose
     * result is returned.
     */
    @Override
    public boolean checkAndSetTimeToLive(UserStoreKeyspace keyspace,long ttlSeconds) throws DMException {
        final String fcn_name = "checkAndSetTimeToLive";
        final boolean isFiner = this.log.isFinerEnabled();
        
        if (isFiner) {
            this.log.finer(fcn_name + ": enter with seconds = " + ttlSeconds);
        }
        
        if(ttlSeconds < 0) {
            throw new IllegalArgumentException("checkAndSetTimeToLiveInvalid value of TTL, It can't be negative : " + ttlSeconds );
        }
        
        CallHistoryDAO dao = this.getCallHistoryDAO();
        boolean fcnRC = dao.checkAndSetTimeToLive(keyspace, ttlSeconds);
        
        if (isFiner) {
            this.log.finer(fcn_name + ": leave");
        }
        return fcnRC;
    }

    /**
     * Pass-through to the DAO for the given set id, with finer-level entry and exit logging.
     */
    @Override
    public boolean calllogsMigratedToGlobalDC(long cscommprofilesetId) throws DMException {
        final String fcn_name = "calllogsMigratedToGlobalDC";
        boolean isFiner = this.log.isFinerEnabled();
        
        if (isFiner) {
            this.log.finer(fcn_name + ": enter with cscommprofilesetId = " + cscommprofilesetId);
        }
        CallHistoryDAO dao = this.getCallHistoryDAO();
        boolean fcnRC = dao.calllogsMigratedToGlobalDC(cscommprofilesetId);
        
        if (isFiner) {
            this.log.finer(fcn_name + ": leave with isCalllogsMigratedToGlobalDC : " + fcnRC);
        }
        return fcnRC;
    }
    
    /**
     * Delegates to the DAO for the given set id. A missing DAO surfaces as DMException from
     * getCallHistoryDAO.
     */
    @Override
    public void setMigrationCallLog( long cscommprofilesetId) throws DMException  {
        final String fcn_name = "setMigrationCallLog";
        boolean isFiner = this.log.isFinerEnabled();
        
        if (isFiner) {
            this.log.finer(fcn_name + ": enter with cscommprofilesetId = " + cscommprofilesetId);
        }
        CallHistoryDAO dao = this.getCallHistoryDAO();
        dao.setMigrationCallLog(cscommprofilesetId);
        
        if (isFiner) {
            this.log.finer(fcn_name + ": leave");
        }
    }
    
    /**
     * Not declared in CallHistoryAPI, so callers need a CallHistoryDM reference. Returns the DAO's
     * value directly.
     */
    public UUID getMinTimeUUID() throws DMException {
        final String fcn_name = "getMinTimeUUID";
        boolean isFiner = this.log.isFinerEnabled();
        
        if (isFiner) {
            this.log.finer("CallHistoryDM." + fcn_name + " : enter.");
        }
        CallHistoryDAO dao = this.getCallHistoryDAO();
        return dao.getMinTimeUUID();
    }
}
