package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.jdbc.JdbcDataSource;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A data manager: an in-memory view of part of the SM database, built by init() and kept current
 * by updateDAO() from the replication events of the tables it depends on. DMFactory builds one of
 * each kind. Other DataMgrs obtained through getDataMgr() tell this one of their changes through
 * objectChanged(), and this one tells its own listeners through updateListeners().
 */
public abstract class DataMgr {
	private static final Logger log = AsmLogger.getLogger(DataMgr.class);

	public enum Status { UNINITIALIZED, OKAY, FAIL }

	private volatile Status status = Status.UNINITIALIZED;

	protected final ReadWriteLockHandler lock = new ReadWriteLockHandler(getClass().getSimpleName());

	protected final JdbcDataSource dataSource = new JdbcDataSource();

	/**
	 * Load rule key to its values, as last given to setLoadRules.
	 */
	protected Map<String, Set<String>> loadRules = new HashMap<String, Set<String>>();

	private final List<DataMgr> listeners = new CopyOnWriteArrayList<DataMgr>();

	private List<String> dependentTables = null;

	/**
	 * Loads the view from the database and sets the status to OKAY or FAIL.
	 */
	public abstract void init();

	/**
	 * The object init() builds; reinit() compares the one before with the one after.
	 */
	protected abstract Object getMainCollection();

	protected abstract String getMainTable();

	/**
	 * Runs init's query and sets the status: OKAY with the mapper's result, or FAIL, logged and
	 * alarmed, with null.
	 */
	protected Object loadMainCollection(String sql, Object[] params, ResultSetMapper mapper) {
		final String fcn_name = "loadMainCollection";
		try {
			Object result = dataSource.executeQuery(sql, params, mapper);
			setStatus(Status.OKAY);
			return result;
		} catch (DMException e) {
			setStatus(Status.FAIL);
			log.error(fcn_name + ": error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return null;
		}
	}

	/**
	 * Applies one replicated change of a table from getDependentTables().
	 */
	public abstract void updateDAO(DAOTableEvent event);

	protected void setStatus(Status status) {
		this.status = status;
	}

	public boolean okay() {
		return status == Status.OKAY;
	}

	public boolean uninitialized() {
		return status == Status.UNINITIALIZED;
	}

	/**
	 * Runs init() again and tells the listeners of every difference between the old and the new
	 * main collection.
	 */
	public void reinit() {
		Object oldData = getMainCollection();
		init();
		Object newData = getMainCollection();
		for (OldNewDataDiffs diff : compareOldNewData(oldData, newData)) {
			updateListeners(diff.getOldData(), diff.getNewData());
		}
	}

	/**
	 * Compares two main collections that are maps: a key only in the old map gives (old, null),
	 * a key only in the new one (null, new), and a key whose values are not equal (old, new).
	 */
	protected List<OldNewDataDiffs> compareOldNewData(Object oldData, Object newData) {
		List<OldNewDataDiffs> diffList = new ArrayList<OldNewDataDiffs>();
		Map<?, ?> oldMap = (Map<?, ?>) oldData;
		Map<?, ?> newMap = (Map<?, ?>) newData;
		for (Map.Entry<?, ?> entry : oldMap.entrySet()) {
			Object newValue = newMap.get(entry.getKey());
			if (newValue == null || !newValue.equals(entry.getValue()))
				diffList.add(new OldNewDataDiffs(entry.getValue(), newValue));
		}
		for (Map.Entry<?, ?> entry : newMap.entrySet()) {
			if (!oldMap.containsKey(entry.getKey()))
				diffList.add(new OldNewDataDiffs(null, entry.getValue()));
		}
		return diffList;
	}

	/**
	 * The tables whose events DMFactory hands to updateDAO: the main table, and whatever
	 * subclasses add to this same list.
	 */
	public List<String> getDependentTables() {
		if (dependentTables == null) {
			dependentTables = new CopyOnWriteArrayList<String>();
			dependentTables.add(getMainTable());
		}
		return dependentTables;
	}

	/**
	 * Called by a DataMgr this one listens to when one of its objects changed. By default the
	 * whole view is loaded again.
	 */
	public void objectChanged(Object oldObject, Object newObject) {
		reinit();
	}

	protected void updateListeners(Object oldObject, Object newObject) {
		for (DataMgr listener : listeners) {
			listener.objectChanged(oldObject, newObject);
		}
	}

	/**
	 * Entry i of oldObjects and of newObjects form one change.
	 */
	protected void updateListeners(List<Object> oldObjects, List<Object> newObjects) {
		for (int i = 0; i < oldObjects.size(); i++) {
			updateListeners(oldObjects.get(i), newObjects.get(i));
		}
	}

	/**
	 * Gets the DataMgr of the given class from DMFactory, with this one registered as its
	 * listener.
	 */
	protected DataMgr getDataMgr(Class<? extends DataMgr> dataMgrClass) {
		DataMgr dataMgr = DMFactory.getInstance().getDataMgr(dataMgrClass);
		dataMgr.addListener(this);
		return dataMgr;
	}

	private void addListener(DataMgr listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	protected String logTag(DAOReplicationEvent.OperationType operation, String table, long id) {
		return getClass().getSimpleName() + " [" + operation + " " + table + " id=" + id + "]: ";
	}

	/**
	 * Keeps the rules an application gave: each rule's key to its values.
	 */
	protected void setLoadRules(Collection<LoadRule> appLoadRules) {
		final String fcn_name = "setLoadRules";
		Map<String, Set<String>> rules = new HashMap<String, Set<String>>();
		for (LoadRule rule : appLoadRules) {
			Set<String> values = rules.get(rule.getKey());
			if (values == null) {
				values = new LinkedHashSet<String>();
				rules.put(rule.getKey(), values);
			}
			values.addAll(rule.getValues());
		}
		if (log.isFinerEnabled())
			log.finer(fcn_name + ": " + getClass().getSimpleName() + " " + rules);
		loadRules = rules;
	}
}
