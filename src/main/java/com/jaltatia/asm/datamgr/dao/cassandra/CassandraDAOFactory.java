package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one DAO per connection and DAO class, built on first use through the class's public
 * constructor taking a CassandraConnectionInfo. The DAOs are shared by every factory.
 */
public class CassandraDAOFactory<T extends SessionDAO> {
    private static final Logger log = AsmLogger.getLogger(CassandraDAOFactory.class);

    private static final Map<CassandraConnectionInfo, Map<Class<?>, SessionDAO>> daos =
            new HashMap<CassandraConnectionInfo, Map<Class<?>, SessionDAO>>();

    /**
     * The DAO of daoClass for connInfo (null: the local node), or null, logged, when it can't be
     * built.
     */
    public T getDAOInstance(CassandraConnectionInfo connInfo, Class<T> daoClass) {
        final String fcn_name = "getDAOInstance";
        CassandraConnectionInfo key = CassandraConnectionInfo.orLocal(connInfo);
        synchronized (daos) {
            Map<Class<?>, SessionDAO> byClass = daos.get(key);
            if (byClass == null) {
                byClass = new HashMap<Class<?>, SessionDAO>();
                daos.put(key, byClass);
            }
            SessionDAO dao = byClass.get(daoClass);
            if (dao == null) {
                try {
                    dao = daoClass.getConstructor(CassandraConnectionInfo.class).newInstance(key);
                } catch (InvocationTargetException e) {
                    log.error(fcn_name + ": cannot build " + daoClass.getName() + " for " + key + ": "
                            + e.getCause(), e.getCause());
                    return null;
                } catch (ReflectiveOperationException e) {
                    log.error(fcn_name + ": cannot build " + daoClass.getName() + " for " + key, e);
                    return null;
                }
                byClass.put(daoClass, dao);
                if (log.isFinerEnabled()) {
                    log.finer(fcn_name + ": built " + daoClass.getName() + " for " + key);
                }
            }
            return daoClass.cast(dao);
        }
    }
}
