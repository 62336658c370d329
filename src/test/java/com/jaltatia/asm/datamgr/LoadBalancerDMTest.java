/*
 * Runs LoadBalancerDM against a live Cassandra node, in the keyspace "loadbalancer" that is built
 * once from LoadBalancer.cql3 before any test. Each test writes under its own load balancer ids,
 * so tests can share the keyspace without reading each other's rows. The tests cover reads and
 * writes through the data manager, compare-and-set, touch, listing a load balancer's entries
 * across pages, and bulk delete by address. writeTime goes past the data manager and reads a
 * cell's write timestamp through the local DAO's session, which is how the touch test sees a
 * rewrite that leaves the value unchanged.
 */
package com.jaltatia.asm.datamgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.LoadBalancerAPI.ConsistencyScope;
import com.jaltatia.asm.datamgr.dao.cassandra.TestKeyspaces;
import com.jaltatia.asm.datamgr.dao.ustore.LoadBalancerDAO1;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the test node that scripts/test.sh starts. Load balancer ids 8001-8009 are this test's. */
class LoadBalancerDMTest {

    /**
     * Most writes use the datacenter scope; one refused compare-and-set uses CLUSTER_LEVEL to show
     * that the scope does not change the result.
     */
    private static final ConsistencyScope DC = ConsistencyScope.DATACENTER_LEVEL;
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * data manager, while the rows stay in the shared keyspace.
     */
    private final LoadBalancerDM dm = new LoadBalancerDM();

    @BeforeAll
    static void createKeyspace() throws Exception {
        TestKeyspaces.create("loadbalancer", "LoadBalancer.cql3");
    }

    /**
     * Reads writetime() of the resolved_address cell for one key; the driver's one() gives no row
     * for an unset key, so this is called only right after a set.
     */
    private static long writeTime(long lbId, String key) {
        return TestKeyspaces.localDAO().getSession().execute("SELECT writetime(resolved_address) FROM "
                + "loadbalancer.resolvedaddress WHERE loadbalancer_id=? AND key=?", lbId, key).one().getLong(0);
    }

    @Test
    void setThenQuery() throws Exception {
        // A key that was never set reads as null, not as an error.
        assertNull(dm.queryResolvedAddress(8001, "alice"));
        assertEquals("10.0.0.1", dm.setResolvedAddress(8001, "alice", "10.0.0.1", DC));
        assertEquals("10.0.0.1", dm.queryResolvedAddress(8001, "alice"));
        // Entries are kept per load balancer id, so the same key under another id stays absent.
        assertNull(dm.queryResolvedAddress(8002, "alice"));
    }

    @Test
    void compareAndSetAppliesOrReturnsTheStoredAddress() throws Exception {
        dm.setResolvedAddress(8002, "bob", "10.0.0.1", DC);
        // Compare-and-set returns the address stored after the call; when the swap applies, that
        // is the new address.
        assertEquals("10.0.0.2", dm.compareAndSetResolvedAddress(8002, "bob", "10.0.0.2", "10.0.0.1", DC));
        assertEquals("10.0.0.2", dm.queryResolvedAddress(8002, "bob"));
        // refused: the stored address is not the expected one
        assertEquals("10.0.0.2", dm.compareAndSetResolvedAddress(8002, "bob", "10.0.0.3", "10.0.0.1",
                ConsistencyScope.CLUSTER_LEVEL));
        // The refused swap left the stored address unchanged.
        assertEquals("10.0.0.2", dm.queryResolvedAddress(8002, "bob"));
    }

    @Test
    void compareAndSetOnAbsentKeysAndToNull() throws Exception {
        // a null expected address sets only where there is none
        assertEquals("10.0.0.4", dm.compareAndSetResolvedAddress(8002, "carol", "10.0.0.4", null, DC));
        // an expected address where there is none is refused, and none is reported
        assertNull(dm.compareAndSetResolvedAddress(8002, "dave", "10.0.0.4", "10.0.0.9", DC));
        // The refused swap wrote nothing, not even an empty entry.
        assertNull(dm.queryResolvedAddress(8002, "dave"));
        // a null address to be set removes it
        assertNull(dm.compareAndSetResolvedAddress(8002, "carol", null, "10.0.0.4", DC));
        assertNull(dm.queryResolvedAddress(8002, "carol"));
    }

    @Test
    void touchRewritesTheAddressAndRefusesAKeyWithNone() throws Exception {
        dm.setResolvedAddress(8003, "erin", "10.0.0.1", DC);
        // The timestamp is taken before touch so it can be compared with the one after.
        long written = writeTime(8003, "erin");
        dm.touch(8003, "erin");
        assertEquals("10.0.0.1", dm.queryResolvedAddress(8003, "erin"));
        // The value is the same before and after, so only a strictly later write time shows that
        // touch wrote the cell again.
        assertTrue(writeTime(8003, "erin") > written);
        // Touch does not create an entry: a key with no address throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dm.touch(8003, "nobody"));
    }

    @Test
    void entriesOfALoadBalancerOverManyPages() throws Exception {
        // With one key more than PAGE_SIZE, both the listing and the delete must read a second
        // page that holds exactly one key.
        int n = LoadBalancerDAO1.PAGE_SIZE + 1;
        for (int i = 0; i < n; i++) {
            dm.setResolvedAddress(8004, "k" + i, "10.0.1.0", DC);
        }
        dm.setResolvedAddress(8004, "x", "10.0.1.1", DC);
        // The same key and address under id 8005 checks that the delete stays inside its own load
        // balancer.
        dm.setResolvedAddress(8005, "k0", "10.0.1.0", DC);
        Map<String, String> data = new HashMap<String, String>();
        // The entries are added into the caller's map as key to address.
        dm.resolvedAddressByLoadbalancerId(8004, data);
        // That is the n keys "k0".."k(n-1)" plus "x".
        assertEquals(n + 1, data.size());
        assertEquals("10.0.1.0", data.get("k" + (n - 1)));
        // more keys than a page point at the address: every one of them goes
        dm.deleteByResolvedAddress(8004, "10.0.1.0");
        // The method adds into the given map, so it is cleared first to leave only what remains
        // after the delete.
        data.clear();
        dm.resolvedAddressByLoadbalancerId(8004, data);
        assertEquals(Collections.singletonMap("x", "10.0.1.1"), data);
        assertEquals("10.0.1.0", dm.queryResolvedAddress(8005, "k0"));
    }

    @Test
    void deleteByResolvedAddressRemovesOnlyItsKeys() throws Exception {
        dm.setResolvedAddress(8006, "a", "10.0.0.1", DC);
        dm.setResolvedAddress(8006, "b", "10.0.0.2", DC);
        dm.setResolvedAddress(8006, "c", "10.0.0.1", DC);
        dm.setResolvedAddress(8007, "a", "10.0.0.1", DC);
        dm.deleteByResolvedAddress(8006, "10.0.0.1");
        // Deleting an address that no key holds does nothing and throws nothing.
        dm.deleteByResolvedAddress(8006, "10.0.0.7");
        Map<String, String> data = new HashMap<String, String>();
        dm.resolvedAddressByLoadbalancerId(8006, data);
        assertEquals(Collections.singletonMap("b", "10.0.0.2"), data);
        // Key "a" under id 8007 keeps the deleted address, so the delete is limited to id 8006.
        assertEquals("10.0.0.1", dm.queryResolvedAddress(8007, "a"));
    }

    @Test
    void defaultTimeToLive() throws Exception {
        // The test fixes the default time to live at 86400, so changing that default breaks this
        // test.
        assertEquals(86400, dm.getDefaultTimeToLive());
    }

    @Test
    void argumentAndStoreErrors() throws Exception {
        // Ids of 0 and below and null keys are rejected with IllegalArgumentException, as the
        // following calls show for each method.
        assertThrows(IllegalArgumentException.class, () -> dm.queryResolvedAddress(0, "a"));
        assertThrows(IllegalArgumentException.class, () -> dm.queryResolvedAddress(8008, null));
        assertThrows(IllegalArgumentException.class, () -> dm.deleteByResolvedAddress(0, "10.0.0.1"));
        assertThrows(IllegalArgumentException.class,
                () -> dm.compareAndSetResolvedAddress(8008, null, "10.0.0.1", null, DC));
        assertThrows(IllegalArgumentException.class, () -> dm.setResolvedAddress(8008, null, "10.0.0.1", DC));
        assertThrows(IllegalArgumentException.class, () -> dm.setResolvedAddress(-1, "a", "10.0.0.1", DC));
        // a data manager whose node can't be reached fails before it checks the arguments
        LoadBalancerDM unreachable = new LoadBalancerDM(
                new CassandraConnectionInfo(Collections.singletonList("127.0.0.1"), 1));
        // The constructor does not throw for an unreachable node, since it runs outside
        // assertThrows; only the first call fails, with DMException and not with an argument
        // error.
        assertThrows(DMException.class, () -> unreachable.queryResolvedAddress(0, null));
    }
}
