package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.UStoreCommonConstants;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The AsmInstances of the asminstance table, and which of them is this one. The table is small,
 * so every change of a row loads it again, and reinit tells the listeners of each AsmInstance
 * that came, went or changed. A listener gets the very objects this DAO holds.
 */
public class AsmInstanceDAO extends DataMgr {
	private static final Logger log = AsmLogger.getLogger(AsmInstanceDAO.class);

	/**
	 * The id of this process's own row in asminstance. Read once at class load.
	 */
	public static final String ASM_INSTANCE_ID_VARNAME = "ASM_INSTANCE_ID";
	private static final Integer myInstanceId = UStoreCommonConstants.getEnvInteger(ASM_INSTANCE_ID_VARNAME, null);

	protected static final String getAllInstances = "SELECT id, sipentity_id, isbranch FROM asminstance";

	/**
	 * Instance id to its AsmInstance. Replaced whole by init under the write lock, never changed
	 * in place.
	 */
	protected Map<Long, Instance> mainCollection = new HashMap<Long, Instance>();

	protected static final ResultSetMapper instanceMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, Instance> map = new HashMap<Long, Instance>();
			while (rs.next()) {
				long id = rs.getLong("id");
				map.put(id, new AsmInstance(id, rs.getLong("sipentity_id"), null, rs.getBoolean("isbranch")));
			}
			return map;
		}
	};

	@SuppressWarnings("unchecked")
	public void init() {
		final String fcn_name = "init";
		Map<Long, Instance> mainCollectionTMP;
		try {
			mainCollectionTMP = (Map<Long, Instance>) dataSource.executeQuery(getAllInstances, new Object[] {}, instanceMapper);
			setStatus(DataMgr.Status.OKAY);
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error(fcn_name + ": error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}
		try {
			lock.acquireWriteLock();
			mainCollection = mainCollectionTMP;
		} finally {
			lock.releaseWriteLock();
		}
	}

	@Override
	protected Object getMainCollection() {
		return mainCollection;
	}

	@Override
	protected String getMainTable() {
		return "asminstance";
	}

	public void updateDAO(DAOTableEvent event) {
		final String fcn_name = "updateDAO";
		if (log.isFineEnabled())
			log.fine(logTag(event.getOperation(), event.getTableName(), event.getKey()) + fcn_name + ": reloading the table");
		reinit();
	}

	/**
	 * @return this instance's id, or null when asminstance has no row for it
	 */
	public Long getMyInstanceId() {
		AsmInstance myInstance = getMyAsmInstance();
		return myInstance == null ? null : Long.valueOf(myInstance.getId());
	}

	/**
	 * @return this instance's AsmInstance, or null when asminstance has no row for it
	 */
	public AsmInstance getMyAsmInstance() {
		if (myInstanceId == null)
			return null;
		lock.acquireReadLock();
		try {
			return (AsmInstance) mainCollection.get(myInstanceId.longValue());
		} finally {
			lock.releaseReadLock();
		}
	}

	/**
	 * @return a copy of the map of instance id to AsmInstance
	 */
	public Map<Long, Instance> getAllAsmInstances() {
		lock.acquireReadLock();
		try {
			return new HashMap<Long, Instance>(mainCollection);
		} finally {
			lock.releaseReadLock();
		}
	}
}
