/*
 * Checks the prepared-statement holders against keyspaces that are built on the live test node
 * from the device, call-history and load balancer schemas. Every statement type of each holder is
 * prepared, so any statement that its schema rejects fails the test. One device insert is read
 * back through two of the statements. Prepared statements are kept per type and keyspace, and the
 * __KEYSPACE__ placeholder is replaced with the keyspace name. A driver error while preparing
 * comes back as DMException.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.ustore.UStoreCommonConstants;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Row;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** Runs against the test node that scripts/test.sh starts. */
class PreparedStatementsTest {

    @Test
    void deviceStatementsPrepareAndAnInsertIsReadBack() throws Exception {
        UserStoreKeyspace ks = TestKeyspaces.create("device_ks", UStoreCommonConstants.DEVICE_CF_SCHEMA);
        SessionDAO dao = TestKeyspaces.localDAO();
        DeviceDataPreparedStatements statements = new DeviceDataPreparedStatements(dao);
        // Preparing every type fails the test if any statement does not match the schema.
        for (DeviceDataPreparedStatementType type : DeviceDataPreparedStatementType.values()) {
            statements.getPreparedStatement(type, ks);
        }
        // A fixed time in milliseconds is used so that the timestamp read back can be compared
        // exactly.
        Date now = new Date(1700000000000L);
        dao.getSession().execute(statements.getPreparedStatement(DeviceDataPreparedStatementType.ADD_DEVICE, ks)
                .bind(7L, "Config", "J169", "Volume", "5", 42L, now, now));
        Row row = dao.getSession().execute(statements
                .getPreparedStatement(DeviceDataPreparedStatementType.GET_DEVICE_DATA_NAME, ks)
                .bind(7L, "Config", "J169", "Volume")).one();
        assertEquals("5", row.getString("datavalue"));
        assertEquals(42L, row.getLong("ownercsuserid"));
        assertEquals(now, row.getTimestamp("createddatetime"));
    }

    @Test
    void everyCallHistoryStatementPrepares() throws Exception {
        UserStoreKeyspace ks = TestKeyspaces.create("calls_ks", UStoreCommonConstants.CALL_HISTORY_CF_SCHEMA);
        CallHistoryPreparedStatements statements = new CallHistoryPreparedStatements(TestKeyspaces.localDAO());
        for (CallHistoryPreparedStatementType type : CallHistoryPreparedStatementType.values()) {
            statements.getPreparedStatement(type, ks);
        }
    }

    @Test
    void everyLoadBalancerStatementPrepares() throws Exception {
        UserStoreKeyspace ks = TestKeyspaces.create(LoadBalancerPreparedStatements.KEYSPACE, "LoadBalancer.cql3");
        LoadBalancerPreparedStatements statements = new LoadBalancerPreparedStatements(TestKeyspaces.localDAO());
        for (LoadBalancerPreparedStatementType type : LoadBalancerPreparedStatementType.values()) {
            statements.getPreparedStatement(type, ks);
        }
    }

    @Test
    void statementsAreKeptPerKeyspaceAndDriverErrorsBecomeDMException() throws Exception {
        UserStoreKeyspace ks1 = TestKeyspaces.create("device_ks1", UStoreCommonConstants.DEVICE_CF_SCHEMA);
        UserStoreKeyspace ks2 = TestKeyspaces.create("device_ks2", UStoreCommonConstants.DEVICE_CF_SCHEMA);
        DeviceDataPreparedStatements statements = new DeviceDataPreparedStatements(TestKeyspaces.localDAO());
        DeviceDataPreparedStatementType type = DeviceDataPreparedStatementType.GET_ALL_DEVICES;
        PreparedStatement first = statements.getPreparedStatement(type, ks1);
        // A second request for the same type and keyspace returns the cached object.
        assertSame(first, statements.getPreparedStatement(type, ks1));
        PreparedStatement other = statements.getPreparedStatement(type, ks2);
        assertNotSame(first, other);
        // The placeholder keyspace is replaced with the real name, so the second keyspace gets its
        // own statement.
        assertTrue(other.getQueryString().contains("FROM device_ks2.device"), other.getQueryString());

        // The unknown column makes the driver refuse to prepare, and that error is thrown as
        // DMException.
        assertThrows(DMException.class, () -> statements.prepareQuery(
                "SELECT nosuchcolumn FROM __KEYSPACE__.device", new UserStoreKeyspaceBuilder(ks1)));
    }
}
