package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and holds the one DataMgr of each class, and hands them the replication service's
 * table events.
 */
public class DMFactory {
	private static final Logger log = AsmLogger.getLogger(DMFactory.class);

	private static final DMFactory instance = new DMFactory();

	/**
	 * Guarded by this factory's monitor. In the order built.
	 */
	private final Map<Class<? extends DataMgr>, DataMgr> dataMgrs = new LinkedHashMap<Class<? extends DataMgr>, DataMgr>();

	private DMFactory() {
	}

	public static DMFactory getInstance() {
		return instance;
	}

	/**
	 * Returns the DataMgr of the given class, building it with its no-argument constructor and
	 * running its init() on first use.
	 */
	public synchronized DataMgr getDataMgr(Class<? extends DataMgr> dataMgrClass) {
		final String fcn_name = "getDataMgr";
		DataMgr dataMgr = dataMgrs.get(dataMgrClass);
		if (dataMgr == null) {
			if (log.isFineEnabled())
				log.fine(fcn_name + ": building " + dataMgrClass.getSimpleName());
			try {
				Constructor<? extends DataMgr> constructor = dataMgrClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				dataMgr = constructor.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(fcn_name + ": can't build " + dataMgrClass.getName(), e);
			}
			// Registered before init, so that a DataMgr reached again while init runs is not built twice.
			dataMgrs.put(dataMgrClass, dataMgr);
			dataMgr.init();
		}
		return dataMgr;
	}

	/**
	 * The replication service's entry point: hands a changed row of a table to every DataMgr
	 * built so far that depends on that table.
	 */
	public void processTableEvent(DAOTableEvent event) {
		final String fcn_name = "processTableEvent";
		List<DataMgr> built;
		synchronized (this) {
			built = new ArrayList<DataMgr>(dataMgrs.values());
		}
		for (DataMgr dataMgr : built) {
			if (dataMgr.getDependentTables().contains(event.getTableName())) {
				if (log.isFinerEnabled())
					log.finer(fcn_name + ": " + event.getTableName() + " to " + dataMgr.getClass().getSimpleName());
				dataMgr.updateDAO(event);
			}
		}
	}
}
