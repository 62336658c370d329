package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.ustore.UStoreCommonConstants;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The AsmInstances of the asminstance table by instance id, and which of them is this one.
 */
public class AsmInstanceDAO extends WholeTableDAO<Instance> {
	/**
	 * The id of this process's own row in asminstance. Read once at class load.
	 */
	public static final String ASM_INSTANCE_ID_VARNAME = "ASM_INSTANCE_ID";
	private static final Integer myInstanceId = UStoreCommonConstants.getEnvInteger(ASM_INSTANCE_ID_VARNAME, null);

	protected static final String getAllInstances = "SELECT id, sipentity_id, isbranch FROM asminstance";

	@Override
	protected String getAllQuery() {
		return getAllInstances;
	}

	@Override
	protected Instance mapRow(long id, ResultSet rs) throws SQLException {
		return new AsmInstance(id, rs.getLong("sipentity_id"), null, rs.getBoolean("isbranch"));
	}

	@Override
	protected String getMainTable() {
		return "asminstance";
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
