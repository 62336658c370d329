package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.ustore.UStoreCommonConstants;

/**
 * Helpers the DAOs share: whether this is a branch instance, and the query parameters that name
 * this instance.
 */
public class DMUtilities {

	/**
	 * "true" when this process runs on a branch instance; unset means false.
	 */
	public static final String ASM_IS_BRANCH_VARNAME = "ASM_IS_BRANCH";

	/**
	 * Read from the environment; needs no database.
	 */
	public static boolean isBranch() {
		return UStoreCommonConstants.getEnvBoolean(ASM_IS_BRANCH_VARNAME, false).booleanValue();
	}

	/**
	 * This instance's id as the only parameter, 0 when AsmInstanceDAO has no instance for us.
	 */
	public static Object[] getLocalAsmInstanceParams() {
		return new Object[] {getMyInstanceId()};
	}

	/**
	 * This instance's id (0 when there is none), then id.
	 */
	public static Object[] getLocalAsmInstanceParams(Object id) {
		return new Object[] {getMyInstanceId(), id};
	}

	private static Long getMyInstanceId() {
		AsmInstanceDAO dao = (AsmInstanceDAO) DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
		Long myId = dao.getMyInstanceId();
		return myId == null ? Long.valueOf(0) : myId;
	}
}
