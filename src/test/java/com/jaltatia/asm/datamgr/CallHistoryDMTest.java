/*
 * Exercises CallHistoryDM on keyspaces created once for the class: adding under a cap, reading
 * with duplicate removal, deleting by id, by limit or all, moving between keys and keyspaces, the
 * calllog TTL and the migration marker. Ids are the earliest time UUIDs of given milliseconds, so
 * expected lists are built from times, and stored shows the rows each call left behind.
 */
package com.jaltatia.asm.datamgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.datamgr.dao.cassandra.TestKeyspaces;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.ustore.CallHistoryKey;
import com.jaltatia.ustore.UStoreCommonConstants;
import com.datastax.driver.core.utils.UUIDs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the test node that scripts/test.sh starts. */
class CallHistoryDMTest {

    private static final long T = 1700000000000L;
    /**
     * Both keyspaces persist across tests, so each test uses its own set id to keep its rows
     * apart.
     */
    private static UserStoreKeyspace ks;
    private static UserStoreKeyspace global;
    private final CallHistoryDM dm = new CallHistoryDM();

    @BeforeAll
    static void keyspaces() throws Exception {
        ks = TestKeyspaces.create("callhistory_ks", UStoreCommonConstants.CALL_HISTORY_CF_SCHEMA);
        global = TestKeyspaces.create(UStoreCommonConstants.GLOBAL_USER_DC_KS, UStoreCommonConstants.CALL_HISTORY_CF_SCHEMA);
    }

    private static UUID id(long time) {
        return UUIDs.startOf(time);
    }

    private static CallLog log(UUID id, long time, String number, String dialogId) {
        CallLog cl = new CallLog();
        cl.setUUID(id);
        cl.setTimestamp(time);
        cl.setNumber(number);
        cl.setDialogId(dialogId);
        cl.setName("Ann");
        cl.setDuration(30);
        cl.setBridged(false);
        return cl;
    }

    private static CallLog log(long time, String number) {
        return log(id(time), time, number, null);
    }

    private static List<UUID> ids(List<CallLog> callLogs) {
        return callLogs.stream().map(CallLog::getUUID).collect(Collectors.toList());
    }

    /** The ids of key's calllog rows as stored, oldest first. */
    private List<UUID> stored(CallHistoryKey key) throws Exception {
        // Includes the migration marker row, which getCallLogIds leaves out (compare the two
        // asserts in deleteByIdsByLimitAndAll).
        return ids(dm.getCallHistoryDAO().getCallHistory(key, null));
    }

    @Test
    void addKeepsTheNewestUnderTheCapWithUUIDLessLogsAhead() throws Exception {
        CallHistoryKey key = new CallHistoryKey(ks, 1);
        dm.addCallHistory(key, null, List.of(log(T + 1000, "1"), log(T + 2000, "2"), log(T + 3000, "3")));
        CallLog noId = log(null, T + 9000, "x", null);
        // With cap 4, the six candidates (three stored, three new) shrink to the newest four:
        // T+2000, T+3000, T+4000 and noId's assigned id, which sorts after T+4000. T and T+1000
        // are dropped, and only the new logs that survive come back, noId first.
        List<CallLog> added = dm.addCallHistory(key, 4, List.of(log(T, "0"), log(T + 4000, "4"), noId));
        assertSame(noId, added.get(0));
        assertEquals(List.of(noId.getUUID(), id(T + 4000)), ids(added));
        assertEquals(List.of(id(T + 2000), id(T + 3000), id(T + 4000), noId.getUUID()), stored(key));

        // A cap of zero is rejected, while a null key gives back null rather than throwing.
        assertThrows(IllegalArgumentException.class, () -> dm.addCallHistory(key, 0, List.of(log(T, "0"))));
        assertNull(dm.addCallHistory(null, 5, List.of(log(T, "0"))));
    }

    @Test
    void capKeepsTheNewestOfLogsGivenNewestFirst() throws Exception {
        CallHistoryKey key = new CallHistoryKey(ks, 10);
        List<CallLog> added = dm.addCallHistory(key, 2, List.of(log(T + 9000, "9"), log(T + 8000, "8"), log(T + 7000, "7")));
        // Input order does not matter: from 9000, 8000 and 7000 with cap 2, the result is the two
        // newest, oldest first.
        assertEquals(List.of(id(T + 8000), id(T + 9000)), ids(added));
        assertEquals(List.of(id(T + 8000), id(T + 9000)), stored(key));
    }

    @Test
    void capFindsIdsThatTheStoreOrdersOtherwiseWithinOneMillisecond() throws Exception {
        // Ticks 2^31 - 1 and 2^31 of the time-UUID epoch: the same millisecond, and by
        // UUID.compareTo the later one first.
        UUID a = new UUID(0x7FFFFFFF00001000L, 0x8000000000000000L);
        UUID b = new UUID(0x8000000000001000L, 0x8000000000000000L);
        CallHistoryKey key = new CallHistoryKey(ks, 2);
        dm.addCallHistory(key, null, List.of(log(a, T, "a", null), log(b, T + 10000, "b", null)));
        // Cap 1 must remove both a and b, wherever the store places them, leaving only c.
        dm.addCallHistory(key, 1, List.of(log(T + 20000, "c")));
        assertEquals(List.of(id(T + 20000)), stored(key));
    }

    @Test
    void readRemovesNearDuplicatesKeepingTheOneWithADialogId() throws Exception {
        CallHistoryKey key = new CallHistoryKey(ks, 3);
        CallLog kept = log(id(T + 1000), T + 1000, "1", "d1");
        dm.addCallHistory(key, null, List.of(log(T, "1"), kept, log(id(T + 2000), T + 2000, "1", "d2"),
                log(T + 3000, "1"), log(T + 20000, "1"), log(T + 21000, "2")));
        // The four logs for number 1 between T and T+3000 collapse into kept, the earlier of the
        // two that carry a dialog id. T+20000 stands apart, and T+21000 has another number.
        List<UUID> expected = List.of(kept.getUUID(), id(T + 20000), id(T + 21000));
        assertEquals(expected, ids(dm.getCallHistory(key, null)));
        // The read also deletes the duplicates from the store, not just from its result.
        assertEquals(expected, stored(key));
        assertEquals(expected.subList(0, 2), ids(dm.getCallHistory(key, 2)));
    }

    @Test
    void deleteByIdsByLimitAndAll() throws Exception {
        CallHistoryKey key = new CallHistoryKey(global, 4);
        // setMigrationCallLog(4) writes a row with this id, which stored lists ahead of every log.
        UUID marker = dm.getMinTimeUUID();
        dm.setMigrationCallLog(4);
        dm.addCallHistory(key, null, List.of(log(T, "0"), log(T + 10000, "1"), log(T + 20000, "2"), log(T + 30000, "3")));
        dm.deleteCallHistoryById(key, List.of(id(T + 10000)));
        // After T+10000 is removed by id, limit 2 keeps the newest two logs and drops T; the
        // marker is untouched.
        dm.deleteCallHistoryByLimit(key, 2);
        assertEquals(List.of(marker, id(T + 20000), id(T + 30000)), stored(key));
        assertEquals(List.of(id(T + 20000), id(T + 30000)), dm.getCallHistoryDAO().getCallLogIds(key));

        // Limit 0 removes every log but still not the marker, so the set still counts as migrated.
        dm.deleteCallHistoryByLimit(key, 0);
        assertEquals(List.of(marker), stored(key));
        assertEquals(List.of(), dm.getCallHistoryDAO().getCallLogIds(key));
        assertTrue(dm.calllogsMigratedToGlobalDC(4));

        // Only deleting all call history also removes the marker.
        dm.deleteAllCallHistory(key);
        assertEquals(List.of(), stored(key));
        assertFalse(dm.calllogsMigratedToGlobalDC(4));
    }

    @Test
    void moveEmptiesTheOldKeyAndLeavesOutLogsOlderThanTheGlobalTTL() throws Exception {
        long now = System.currentTimeMillis();
        CallHistoryKey from = new CallHistoryKey(ks, 5);
        CallHistoryKey to = new CallHistoryKey(ks, 6);
        CallHistoryKey toGlobal = new CallHistoryKey(global, 6);
        List<UUID> both = List.of(id(now - 7200000), id(now - 60000));
        dm.addCallHistory(from, null, List.of(log(now - 7200000, "1"), log(now - 60000, "2")));
        // Same keyspace name and set id as from, so the move leaves both logs where they are.
        dm.moveCallHistory(from, new CallHistoryKey(new UserStoreKeyspace("callhistory_ks"), 5));
        assertEquals(both, stored(from));

        dm.moveCallHistory(from, to);
        assertEquals(both, stored(to));
        assertEquals(List.of(), stored(from));

        // A one-hour TTL on the global keyspace: the log from two hours ago (7200000 ms) is older
        // than 3600 s and is not carried over, while the one from a minute ago is.
        dm.checkAndSetTimeToLive(global, 3600);
        dm.moveCallHistory(to, toGlobal);
        assertEquals(both.subList(1, 2), stored(toGlobal));
        assertEquals(List.of(), stored(to));
    }

    @Test
    void calllogTTLIsCheckedAndSet() throws Exception {
        assertTrue(dm.checkAndSetTimeToLive(ks, 600));
        // Returns true only when it changed the TTL; the second call with the same 600 finds it
        // already set.
        assertFalse(dm.checkAndSetTimeToLive(ks, 600));
        assertEquals(600, dm.getCallHistoryDAO().getCurrentTTL(ks, "calllog"));
        assertThrows(IllegalArgumentException.class, () -> dm.checkAndSetTimeToLive(ks, -1));
    }

    @Test
    void migrationMarkerAndSetIdsOfAKeyspace() throws Exception {
        assertFalse(dm.calllogsMigratedToGlobalDC(9));
        dm.setMigrationCallLog(9);
        assertTrue(dm.calllogsMigratedToGlobalDC(9));

        UserStoreKeyspace setIdsKs = TestKeyspaces.create("callhistory_setids", UStoreCommonConstants.CALL_HISTORY_CF_SCHEMA);
        dm.addCallHistory(new CallHistoryKey(setIdsKs, 7), null, List.of(log(T, "1")));
        dm.addCallHistory(new CallHistoryKey(setIdsKs, 8), null, List.of(log(T, "1")));
        Set<Long> setIds = new HashSet<Long>();
        // Fills the caller's set with 7 and 8, the set ids that have rows in this fresh keyspace.
        dm.getSetIdsForKeyspace(setIdsKs, null, setIds);
        assertEquals(Set.of(7L, 8L), setIds);
    }
}
