package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the DAOs whose objects belong to a csuser and drop out while that user is marked
 * deleted (csuser.isdeleted). It gives the SQL sub-selects that leave such users out, and turns a
 * csuser update into main-table events for each of the user's objects.
 */
public abstract class IsDeletedHandler extends DataMgr {
	private static final Logger log = AsmLogger.getLogger(IsDeletedHandler.class);

	/**
	 * Sub-select of the ids of deleted users.
	 */
	protected static final String isDeletedCsUserId = "SELECT id FROM csuser WHERE isdeleted = true";

	/**
	 * Sub-select of the ids of the comm profile sets of deleted users.
	 */
	protected static final String isDeletedCommProfileSetId =
		"SELECT dset.id FROM cscommprofileset dset, csuser du WHERE dset.csuserid = du.id AND du.isdeleted = true";

	/**
	 * Set by each subclass's constructor: selects id and isdeleted for every object of one user.
	 * The update handling here binds the user id as its only parameter.
	 */
	protected String getIdsByUserId;

	private final boolean watchUsers;

	/**
	 * @param watchUsers true to take csuser events, so that a user's delete or undelete reaches
	 *                   updateDAO
	 */
	protected IsDeletedHandler(boolean watchUsers) {
		this.watchUsers = watchUsers;
	}

	/**
	 * Object id to its user's isdeleted, read by column name.
	 */
	protected static final ResultSetMapper userMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, Boolean> map = new LinkedHashMap<Long, Boolean>();
			while (rs.next()) {
				map.put(rs.getLong("id"), rs.getBoolean("isdeleted"));
			}
			return map;
		}
	};

	@Override
	public List<String> getDependentTables() {
		List<String> tables = super.getDependentTables();
		if (watchUsers && !tables.contains("csuser"))
			tables.add("csuser");
		return tables;
	}

	/**
	 * Handles a csuser update: each object of the user goes to updateDAO as a main-table event, a
	 * DELETE while the user is deleted and an UPDATE otherwise. When the user's objects can't be
	 * read, the whole view is loaded again.
	 */
	@SuppressWarnings("unchecked")
	public void updateDAO(DAOTableEvent event) {
		final String fcn_name = "updateDAO";
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		long id = event.getKey();
		if (!"csuser".equals(tableName) || operation != DAOReplicationEvent.OperationType.UPDATE)
			return;
		Map<Long, Boolean> userMap;
		try {
			userMap = (Map<Long, Boolean>) dataSource.executeQuery(getIdsByUserId, new Object[] {id}, userMapper);
		} catch (DMException e) {
			log.error(logTag(operation, tableName, id) + fcn_name + ": error reading the user's objects; re-initializing", e);
			reinit();
			return;
		}
		if (log.isFinestEnabled())
			log.finest(logTag(operation, tableName, id) + fcn_name + ": deleted state update: " + userMap);
		for (Map.Entry<Long, Boolean> entry : userMap.entrySet()) {
			DAOReplicationEvent.OperationType mainOperation = entry.getValue().booleanValue() ?
				DAOReplicationEvent.OperationType.DELETE : DAOReplicationEvent.OperationType.UPDATE;
			updateDAO(new DAOTableEvent(getMainTable(), mainOperation, entry.getKey()));
		}
	}
}
