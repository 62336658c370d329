package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.datastax.driver.core.Host;

import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Runs against the test node that scripts/test.sh starts. */
class CassandraDAOFactoryTest {

    @Test
    void nullConnectionReachesTheLocalNodeThroughItsNativePort() {
        SessionDAO dao = new CassandraDAOFactory<SessionDAO>().getDAOInstance(null, SessionDAO.class);
        // The release_version check requires a node whose version starts with "5.".
        assertTrue(dao.getSession().execute("SELECT release_version FROM system.local").one()
                .getString(0).startsWith("5."));
        Collection<Host> hosts = dao.getSession().getState().getConnectedHosts();
        int port = Integer.parseInt(System.getenv("CASSANDRA_NATIVE_PORT"));
        // The first connected host must use the native port from the environment.
        assertEquals(port, hosts.iterator().next().getEndPoint().resolve().getPort());
        assertSame(dao, new CassandraDAOFactory<SessionDAO>().getDAOInstance(
                new CassandraConnectionInfo(Collections.singletonList("127.0.0.1"), port), SessionDAO.class));
    }
}
