package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the views of a small table, each row an object by its id. Every change of a row loads
 * the table again, and reinit tells the listeners of each object that came, went or changed. A
 * listener gets the very objects this DAO holds.
 */
public abstract class WholeTableDAO<V> extends DataMgr {
	private static final Logger log = AsmLogger.getLogger(WholeTableDAO.class);

	/**
	 * Row id to its object. Replaced whole by init under the write lock, never changed in place.
	 */
	protected Map<Long, V> mainCollection = new HashMap<Long, V>();

	/**
	 * Every row of the table, with its id as "id".
	 */
	protected abstract String getAllQuery();

	protected abstract V mapRow(long id, ResultSet rs) throws SQLException;

	private final ResultSetMapper rowMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, V> map = new HashMap<Long, V>();
			while (rs.next()) {
				long id = rs.getLong("id");
				map.put(id, mapRow(id, rs));
			}
			return map;
		}
	};

	@SuppressWarnings("unchecked")
	public void init() {
		Map<Long, V> mainCollectionTMP = (Map<Long, V>) loadMainCollection(getAllQuery(), new Object[] {}, rowMapper);
		if (mainCollectionTMP == null)
			return;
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

	public void updateDAO(DAOTableEvent event) {
		final String fcn_name = "updateDAO";
		if (log.isFineEnabled())
			log.fine(logTag(event.getOperation(), event.getTableName(), event.getKey()) + fcn_name + ": reloading the table");
		reinit();
	}
}
