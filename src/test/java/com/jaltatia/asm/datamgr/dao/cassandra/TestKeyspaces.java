package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.ustore.UStoreCommonConstants;
import com.datastax.driver.core.Session;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: makes keyspaces on the test node (scripts/test.sh) from the schema files shipped
 * under /schema/, as an installer would.
 */
public final class TestKeyspaces {

    private TestKeyspaces() {
    }

    /** The DAO of the local node, as a data manager's default constructor reaches it. */
    public static SessionDAO localDAO() {
        return new CassandraDAOFactory<SessionDAO>().getDAOInstance(null, SessionDAO.class);
    }

    /**
     * Drops and creates keyspace name (one replica), then runs each statement of the schema file
     * (e.g. UStoreCommonConstants.CALL_HISTORY_CF_SCHEMA) with the marker replaced by name.
     */
    public static UserStoreKeyspace create(String name, String schemaFile) throws Exception {
        Session session = localDAO().getSession();
        String cql;
        try (InputStream in = TestKeyspaces.class.getResourceAsStream("/schema/" + schemaFile)) {
            cql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        session.execute("DROP KEYSPACE IF EXISTS " + name);
        session.execute("CREATE KEYSPACE " + name
                + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        cql = cql.replaceAll("(?m)^\\s*--.*$", "").replace(UStoreCommonConstants.KEYSPACE_MARKER, name);
        for (String statement : cql.split(";")) {
            if (!statement.isBlank()) {
                session.execute(statement);
            }
        }
        return new UserStoreKeyspace(name);
    }
}
