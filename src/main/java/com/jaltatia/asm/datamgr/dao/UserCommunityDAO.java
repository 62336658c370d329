package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.UserCommunityAssign;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The assignments of user communities to AsmInstances, the rows of asmusercommunityassign. The
 * table is small, so every change of a row loads it again, and reinit tells the listeners of each
 * UserCommunityAssign that came, went or changed.
 */
public class UserCommunityDAO extends DataMgr {
	private static final Logger log = AsmLogger.getLogger(UserCommunityDAO.class);

	protected static final String getAllAssigns =
		"SELECT id, asmusercommunity_id, asminstance_id FROM asmusercommunityassign";

	/**
	 * Row id to its UserCommunityAssign. Replaced whole by init under the write lock.
	 */
	protected Map<Long, UserCommunityAssign> mainCollection = new HashMap<Long, UserCommunityAssign>();

	protected static final ResultSetMapper assignMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, UserCommunityAssign> map = new HashMap<Long, UserCommunityAssign>();
			while (rs.next()) {
				long id = rs.getLong("id");
				map.put(id, new UserCommunityAssign(id, rs.getLong("asmusercommunity_id"), rs.getLong("asminstance_id")));
			}
			return map;
		}
	};

	@SuppressWarnings("unchecked")
	public void init() {
		final String fcn_name = "init";
		Map<Long, UserCommunityAssign> mainCollectionTMP;
		try {
			mainCollectionTMP = (Map<Long, UserCommunityAssign>) dataSource.executeQuery(getAllAssigns, new Object[] {}, assignMapper);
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
		return "asmusercommunityassign";
	}

	public void updateDAO(DAOTableEvent event) {
		final String fcn_name = "updateDAO";
		if (log.isFineEnabled())
			log.fine(logTag(event.getOperation(), event.getTableName(), event.getKey()) + fcn_name + ": reloading the table");
		reinit();
	}
}
