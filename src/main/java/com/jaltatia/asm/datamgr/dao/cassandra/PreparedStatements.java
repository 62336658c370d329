package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.UStoreCommonConstants;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.exceptions.DriverException;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The prepared statements of one DAO, one per statement type T and keyspace, prepared on the DAO's
 * session on first use and then kept. Subclasses build each type's CQL in prepareStatement.
 */
public abstract class PreparedStatements<T extends Enum<T>> {
    private static final Logger log = AsmLogger.getLogger(PreparedStatements.class);

    private final Class<T> typeClass;
    private final SessionDAO sessionDAO;
    private final ConcurrentMap<UserStoreKeyspace, Map<T, PreparedStatement>> statements =
            new ConcurrentHashMap<UserStoreKeyspace, Map<T, PreparedStatement>>();

    protected PreparedStatements(Class<T> typeClass, SessionDAO sessionDAO) {
        this.typeClass = typeClass;
        this.sessionDAO = sessionDAO;
    }

    /**
     * Builds the CQL of queryType and prepares it through prepareQuery.
     */
    protected abstract PreparedStatement prepareStatement(T queryType,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException;

    /**
     * Puts the name of the builder's keyspace in place of KEYSPACE_MARKER and prepares the text on
     * the session. A driver error becomes DMException.
     */
    protected PreparedStatement prepareQuery(String cql, UserStoreKeyspaceBuilder keyspaceBuilder)
            throws DMException {
        final String fcn_name = "prepareQuery";
        String query = cql.replace(UStoreCommonConstants.KEYSPACE_MARKER, keyspaceBuilder.build().getName());
        if (log.isFinestEnabled()) {
            log.finest(fcn_name + ": " + query);
        }
        try {
            return sessionDAO.getSession().prepare(query);
        } catch (DriverException e) {
            String msg = fcn_name + ": cannot prepare \"" + query + "\": " + e.getMessage();
            log.error(msg);
            throw new DMException(msg, e);
        }
    }

    /**
     * The statement of queryType for keyspace, prepared on first use.
     */
    public PreparedStatement getPreparedStatement(T queryType, UserStoreKeyspace keyspace) throws DMException {
        Map<T, PreparedStatement> byType = statements.get(keyspace);
        if (byType == null) {
            Map<T, PreparedStatement> created = new EnumMap<T, PreparedStatement>(typeClass);
            byType = statements.putIfAbsent(keyspace, created);
            if (byType == null) {
                byType = created;
            }
        }
        synchronized (byType) {
            PreparedStatement statement = byType.get(queryType);
            if (statement == null) {
                statement = prepareStatement(queryType, new UserStoreKeyspaceBuilder(keyspace));
                byType.put(queryType, statement);
            }
            return statement;
        }
    }
}
