package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.OldNewDataDiffs;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.LocalObject;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the DAOs that track which objects are local to this instance through the
 * AsmCommProfiles this instance is responsible for. The subclass gives the queries; each returns
 * the object's id as "id" and the AsmCommProfile's as "asmid". Listeners are told of an object
 * when it becomes local or stops being local, as construct(object id).
 */
public abstract class LocalSipObjectDAO extends DataMgr {
	private static final Logger log = AsmLogger.getLogger(LocalSipObjectDAO.class);

	/**
	 * AsmCommProfile id to the id of the object it makes local. Guarded by lock; init replaces it
	 * and updateDAO changes it in place.
	 */
	protected Map<Long, Long> mainCollection = new HashMap<Long, Long>();

	protected abstract LocalObject construct(long id);

	/**
	 * All local objects; the parameter is our instance id.
	 */
	protected abstract String getLocalIDsQuery();

	/**
	 * Rows only when the AsmCommProfile is local and its user not deleted; the parameters are our
	 * instance id, then the AsmCommProfile id.
	 */
	protected abstract String isLocalQuery();

	/**
	 * Every object of one user with the user's isdeleted, deleted or not; the parameters are our
	 * instance id, then the csuser id.
	 */
	protected abstract String getDeletedByUserIdQuery();

	protected static final ResultSetMapper idMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, Long> map = new HashMap<Long, Long>();
			while (rs.next()) {
				map.put(rs.getLong("asmid"), rs.getLong("id"));
			}
			return map;
		}
	};

	/**
	 * Like idMapper, but a row whose user is deleted maps its AsmCommProfile id to null, for
	 * removal.
	 */
	protected static final ResultSetMapper userMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, Long> map = new HashMap<Long, Long>();
			while (rs.next()) {
				map.put(rs.getLong("asmid"), rs.getBoolean("isdeleted") ? null : rs.getLong("id"));
			}
			return map;
		}
	};

	@Override
	protected Object getMainCollection() {
		return mainCollection;
	}

	@Override
	public List<String> getDependentTables() {
		List<String> tables = super.getDependentTables();
		if (!tables.contains("asmcommprofile"))
			tables.add("asmcommprofile");
		if (!tables.contains("csuser"))
			tables.add("csuser");
		return tables;
	}

	@SuppressWarnings("unchecked")
	public void init() {
		getDataMgr(AsmInstanceDAO.class);
		if (!DMUtilities.isBranch()) {
			getDataMgr(UserCommunityDAO.class);
		}
		Map<Long, Long> mainCollectionTMP = (Map<Long, Long>) loadMainCollection(getLocalIDsQuery(), DMUtilities.getLocalAsmInstanceParams(), idMapper);
		if (mainCollectionTMP == null)
			return;
		try {
			lock.acquireWriteLock();
			mainCollection = mainCollectionTMP;
		} finally {
			lock.releaseWriteLock();
		}
	}

	/**
	 * An object id in the values of the new map but not of the old gives (null, construct(id)),
	 * the reverse (construct(id), null).
	 */
	@SuppressWarnings("unchecked")
	protected List<OldNewDataDiffs> compareOldNewData(Object oldData, Object newData) {
		List<OldNewDataDiffs> diffList = new ArrayList<OldNewDataDiffs>();
		Set<Long> oldIds = new HashSet<Long>(((Map<Long, Long>) oldData).values());
		Set<Long> newIds = new HashSet<Long>(((Map<Long, Long>) newData).values());
		for (Long id : oldIds) {
			if (!newIds.contains(id))
				diffList.add(new OldNewDataDiffs(construct(id), null));
		}
		for (Long id : newIds) {
			if (!oldIds.contains(id))
				diffList.add(new OldNewDataDiffs(null, construct(id)));
		}
		return diffList;
	}

	/**
	 * A csuser update adds or removes every AsmCommProfile of the user; an asmcommprofile change
	 * adds or removes that AsmCommProfile as isLocalQuery finds it. When a query fails, the whole
	 * view is loaded again.
	 */
	@SuppressWarnings("unchecked")
	public void updateDAO(DAOTableEvent event) {
		final String fcn_name = "updateDAO";
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		long id = event.getKey();
		if (log.isFineEnabled())
			log.fine(logTag(operation, tableName, id) + fcn_name);
		Map<Long, Long> rows;
		try {
			if ("csuser".equals(tableName) && operation == DAOReplicationEvent.OperationType.UPDATE) {
				rows = (Map<Long, Long>) dataSource.executeQuery(getDeletedByUserIdQuery(), DMUtilities.getLocalAsmInstanceParams(id), userMapper);
			} else if ("asmcommprofile".equals(tableName)) {
				rows = (Map<Long, Long>) dataSource.executeQuery(isLocalQuery(), DMUtilities.getLocalAsmInstanceParams(id), idMapper);
				if (!rows.containsKey(id))
					rows.put(id, null);
			} else {
				return;
			}
		} catch (DMException e) {
			log.error(logTag(operation, tableName, id) + fcn_name + ": error updating " + getClass().getSimpleName() + "; re-initializing", e);
			reinit();
			return;
		}
		Map<Long, Long> oldCollection;
		Map<Long, Long> newCollection;
		lock.acquireWriteLock();
		try {
			oldCollection = new HashMap<Long, Long>(mainCollection);
			for (Map.Entry<Long, Long> row : rows.entrySet()) {
				if (row.getValue() == null)
					mainCollection.remove(row.getKey());
				else
					mainCollection.put(row.getKey(), row.getValue());
			}
			newCollection = new HashMap<Long, Long>(mainCollection);
		} finally {
			lock.releaseWriteLock();
		}
		for (OldNewDataDiffs diff : compareOldNewData(oldCollection, newCollection)) {
			updateListeners(diff.getOldData(), diff.getNewData());
		}
	}

	protected void printQueries() {
		System.out.println("getLocalIDsQuery=" + getLocalIDsQuery());
		System.out.println("isLocalQuery=" + isLocalQuery());
		System.out.println("getDeletedByUserIdQuery=" + getDeletedByUserIdQuery());
	}
}
