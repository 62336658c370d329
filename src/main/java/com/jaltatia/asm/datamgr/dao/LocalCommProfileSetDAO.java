/*
 * Supplies the SQL and object type that the inherited local-object logic uses to track which
 * CsCommProfileSets are local to this ASM instance, and exposes the resulting set ids. Queries are
 * assembled from shared SELECT, WHERE and user-filter fragments. The branch or non-branch join is
 * fixed by the static isBranchFlag when the class loads. The three query accessors return these
 * strings to LocalSipObjectDAO, and the id getters read mainCollection's values under the
 * inherited read lock.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.objectapi.LocalCommProfileSet;
import com.jaltatia.asm.datamgr.objectapi.LocalObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * The implementation of the {@link DataMgr} component that handles information about
 * which {@link CsCommProfileSet}s are "local" to us.  A {@link CsCommProfileSet} is defined
 * as being local to an ASM instance if any of its CsCommProfiles are assigned to an
 * AsmCommProfile that the AsmInstance is responsible for, and the CsCommProfileSet's user is
 * still present and not deleted.
 */
public class LocalCommProfileSetDAO extends LocalSipObjectDAO {
	static boolean isBranchFlag = DMUtilities.isBranch();
	
	/**
	 * Each row pairs a profile set id with the AsmCommProfile id (asmid) that makes it local, so
	 * one set may appear in several rows.
	 */
	private String selectBase = "SELECT set.id, asm.id AS asmid " +
				"FROM cscommprofileset set, cscommprofile cs, asmcommprofile asm";
	private String selectBase_SM = selectBase + ", asmusercommunityassign uca";
	private String selectBase_BSM = selectBase + ", asminstance ai";
	private String whereBase = " WHERE cs.cscommprofilesetid = set.id AND asm.id = cs.id";
	private String whereBase_SM = whereBase + 
				" AND uca.asmusercommunity_id = asm.usercommunity_id" +
				" AND uca.asminstance_id = ?";
	private String whereBase_BSM = whereBase + 
				" AND asm.survivability_server_id = ai.sipentity_id" + 
				" AND ai.id = ?";
	/**
	 * Excludes sets whose user id is in IsDeletedHandler.isDeletedCsUserId. It is appended last,
	 * after the instance placeholder.
	 */
	private String filterNotDeletedUsers = " AND set.csuserid NOT IN (" + IsDeletedHandler.isDeletedCsUserId + ")";
	
	private String getLocalIDs_SM = selectBase_SM + whereBase_SM + filterNotDeletedUsers;
	private String getLocalIDs_BSM = selectBase_BSM + whereBase_BSM + filterNotDeletedUsers;
	protected String getLocalIDsQuery = isBranchFlag ? getLocalIDs_BSM : getLocalIDs_SM;

	/**
	 * Not filtered by deletion, so the isdeleted column shows whether a user's sets should be
	 * dropped or restored. Placeholders are the instance id and then the user id.
	 */
	private String getDeletedByUserId_SM = 
		"SELECT u.isdeleted, set.id, asm.id AS asmid " +
		"FROM csuser u, cscommprofileset set, cscommprofile cs, asmcommprofile asm, asmusercommunityassign uca " +
		"WHERE set.csuserid = u.id AND cs.cscommprofilesetid = set.id AND asm.id = cs.id AND " +
			"uca.asmusercommunity_id = asm.usercommunity_id AND uca.asminstance_id = ? AND u.id = ?";
	private String getDeletedByUserId_BSM = 
		"SELECT u.isdeleted, set.id, asm.id AS asmid " +
		"FROM csuser u, cscommprofileset set, cscommprofile cs, asmcommprofile asm, asminstance ai " +
		"WHERE set.csuserid = u.id AND cs.cscommprofilesetid = set.id AND " +
			"asm.id = cs.id AND " +
			"asm.survivability_server_id = ai.sipentity_id " +
			"AND ai.id=? AND u.id = ?";

	protected String getDeletedByUserIdQuery = isBranchFlag ? getDeletedByUserId_BSM : getDeletedByUserId_SM;
	
	/**
	 * isLocal joins csuser directly and requires isdeleted to be false, instead of using the NOT
	 * IN filter.
	 */
	private String filterNotDeletedUser = " AND set.csuserid = u.id AND u.isdeleted = false";

	private String isLocal_SM = selectBase_SM + ", csuser u" + whereBase_SM + filterNotDeletedUser;
	private String isLocal_BSM = selectBase_BSM + ", csuser u" + whereBase_BSM + filterNotDeletedUser;
	/**
	 * Narrowed to one AsmCommProfile id. Placeholders are the instance id and then that asm id.
	 */
	protected String isLocalQuery = (isBranchFlag ? isLocal_BSM : isLocal_SM) + " AND asm.id = ?";

	@Override
	protected LocalObject construct(long id) {
		return new LocalCommProfileSet(id);
	}

	@Override
	protected String getMainTable() {
		return "cscommprofileset";
	}

	/**
	 * Unlike getLocalCommProfileSetIDs, this returns a modifiable list. The HashSet drops
	 * duplicate set ids first, so values [5, 5, 7] give two ids.
	 */
	public Collection<Long> getLocalCommProfileSetIDsCopy() {
		Collection<Long> retVal = new ArrayList<Long>();
		lock.acquireReadLock();
		try {
			retVal.addAll(new HashSet<Long>(mainCollection.values()));
		} finally {
			lock.releaseReadLock();
		}
		return retVal;
	}

	/**
	 * Gets the Set of all our current local CsCommProfileSet IDs
	 * @return			our current local CsCommProfileSet IDs
	 */
	@SMConsole(description="Print a list of all local CommProfileSet IDs.")
	public Collection<Long> getLocalCommProfileSetIDs() {
		lock.acquireReadLock();
		try {
			// Map values are set ids, which repeat when several profiles of one set are local, so
			// a HashSet removes duplicates before the collection is wrapped.
			return Collections.unmodifiableCollection(new HashSet<Long>(mainCollection.values()));
		} finally {
			lock.releaseReadLock();
		}
	}
	
	@Override
	protected String getLocalIDsQuery() {
		return getLocalIDsQuery;
	}

	@Override
	protected String isLocalQuery() {
		return isLocalQuery;
	}

	@Override
	protected String getDeletedByUserIdQuery() {
		return getDeletedByUserIdQuery;
	}

	/**
	 * Prints the queries chosen for this process.
	 */
	public static void main(String[] args) {
		LocalSipObjectDAO dao = new LocalCommProfileSetDAO();
		dao.printQueries();
	}
}
