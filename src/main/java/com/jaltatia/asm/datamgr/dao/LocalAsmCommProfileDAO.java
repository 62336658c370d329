/*
 * Tracks which AsmCommProfile ids belong to the running ASM instance and keeps that id list
 * current as rows change. init loads the full list with one query keyed by this instance's id.
 * updateDAO then adds or removes single ids on csuser and asmcommprofile replication events, and
 * objectChanged falls back to reinit when the instance identity or a relevant user community
 * assignment changes. Reads and writes of mainCollection take the inherited lock, and membership
 * changes are reported to listeners as paired old/new LocalAsmCommProfile entries. Which join the
 * queries use is fixed once by DMUtilities.isBranch().
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.OldNewDataDiffs;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.LocalAsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.LocalObject;
import com.jaltatia.asm.datamgr.objectapi.UserCommunityAssign;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LocalAsmCommProfileDAO extends IsDeletedHandler {
	private final Logger log = AsmLogger.getLogger(LocalAsmCommProfileDAO.class);
	/**
	 * Ids of the local AsmCommProfiles. It is an ArrayList, so updateDAO checks contains before
	 * add to keep ids unique, and init swaps in a whole new collection under the write lock rather
	 * than clearing this one.
	 */
	protected Collection<Long> mainCollection = new ArrayList<Long>();
	
	/**
	 * Read once at class load. It chooses between the branch and non-branch SQL below, and those
	 * static strings do not change afterwards.
	 */
	static boolean isBranch = DMUtilities.isBranch();
			
	/**
	 * Ends with a comma on purpose, because each variant appends the last FROM table. For example,
	 * the non-branch one yields "... cscommprofileset set, asmusercommunityassign uca WHERE ...".
	 * Both variants exclude profiles whose set's user id appears in isDeletedCsUserId.
	 */
	private static String getLocalAsmCommProfileIDs_select =
		"SELECT asm.id FROM " +
    		"asmcommprofile asm, " +
    		"cscommprofile cs, " +
    		"cscommprofileset set, ";
	/**
	 * Non-branch locality: a profile is local when its user community is assigned to the instance
	 * given by the single placeholder.
	 */
	private static String getLocalAsmCommProfileIDs_SM =
		getLocalAsmCommProfileIDs_select +
		"asmusercommunityassign uca " +
		"WHERE asm.id = cs.id AND cs.cscommprofilesetid = set.id AND " +
			"set.csuserid NOT IN (" + isDeletedCsUserId + ") AND " +
			"uca.asmusercommunity_id = asm.usercommunity_id AND " +
			"uca.asminstance_id = ?";
	/**
	 * Branch locality: a profile is local when its survivability server is the SIP entity of the
	 * instance given by the placeholder.
	 */
	private static String getLocalAsmCommProfileIDs_BSM =
		getLocalAsmCommProfileIDs_select +
		"asminstance ai " +
		"WHERE asm.id = cs.id AND cs.cscommprofilesetid = set.id AND " +
			"set.csuserid NOT IN (" + isDeletedCsUserId + ") AND " +
			"asm.survivability_server_id = ai.sipentity_id AND " + 
			"ai.id=?";

	public static final String getLocalAsmCommProfileIDs =
		isBranch ? getLocalAsmCommProfileIDs_BSM : getLocalAsmCommProfileIDs_SM;
		
	/**
	 * The same filter narrowed to one profile. Placeholders are the instance id and then the
	 * AsmCommProfile id, matching the order built by getSingleParams.
	 */
	protected static String isLocal =
		getLocalAsmCommProfileIDs + " AND asm.id = ?";
	
	/**
	 * Returns every AsmCommProfile of one user together with that user's isdeleted flag. There is
	 * no deleted-user filter, so updateDAO still sees the profiles of a user who was just deleted.
	 */
	private static String getIdsByUserId_base =
		"SELECT u.isdeleted, asm.id FROM " +
    		"csuser u, " +
    		"cscommprofileset set, " +
    		"cscommprofile cs, " +
    		"asmcommprofile asm, ";
	private static String getIdsByUserId_SM =
		getIdsByUserId_base +
    		"asmusercommunityassign uca " +
    		"WHERE set.csuserid = u.id AND " +
				"cs.cscommprofilesetid = set.id AND " +
				"asm.id = cs.id AND " +
				"uca.asmusercommunity_id = asm.usercommunity_id AND " +
				"uca.asminstance_id = ? AND " +
				"u.id = ?";
	private static String getIdsByUserId_BSM =
		getIdsByUserId_base +
    		" asminstance ai " +
    		"WHERE set.csuserid = u.id AND " +
				"cs.cscommprofilesetid = set.id AND " +
				"asm.id = cs.id AND " +
				"asm.survivability_server_id = ai.sipentity_id AND " + 
				"ai.id=? AND " +
				"u.id = ?";

	/**
	 * Counts profiles in a community regardless of instance. objectChanged uses a positive count
	 * to decide whether an assignment change matters.
	 */
	protected static final String getCommunityCount = "SELECT count(*) FROM asmcommprofile WHERE usercommunity_id = ?";

	public LocalAsmCommProfileDAO() {
		super(true);
		
		// Assigned per object from the static variants. Placeholders are the instance id and then
		// the user id.
		getIdsByUserId = isBranch ? getIdsByUserId_BSM : getIdsByUserId_SM;
	}

	protected LocalObject construct(long id) {
		return new LocalAsmCommProfile(id);
	}

	/**
	 * Collects the id column of every row. An empty result gives an empty list, not null.
	 */
	protected static final ResultSetMapper collectionMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Collection<Long> list = new ArrayList<Long>();
			while (rs.next()) {
				list.add(rs.getLong("id"));
			}
			return list;
		}
	};
	
	/**
	 * True when the query returns at least one row, which for isLocal means the profile is local.
	 */
	protected static final ResultSetMapper booleanMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			return Boolean.valueOf(rs.next());
		}
	};

	protected AsmInstanceDAO getAsmInstanceDAO() {
		return (AsmInstanceDAO) getDataMgr(AsmInstanceDAO.class);
	}
	
	protected UserCommunityDAO getUserCommunityDAO() {
		return (UserCommunityDAO) getDataMgr(UserCommunityDAO.class);
	}

	/**
	 * A missing instance id is replaced by 0, so the query still receives a non-null parameter.
	 */
	protected Object[] getAllParams() {
		Long myAsmInstanceId = getAsmInstanceDAO().getMyInstanceId();
		if (myAsmInstanceId == null) {
			myAsmInstanceId = Long.valueOf(0);
		}
		return new Object[] {myAsmInstanceId};
	}

	/**
	 * Uses the same instance-id fallback as getAllParams, followed by the row or user id, in the
	 * placeholder order of isLocal and getIdsByUserId.
	 */
	protected Object[] getSingleParams(Long id) {
		Long myAsmInstanceId = getAsmInstanceDAO().getMyInstanceId();
		if (myAsmInstanceId == null) {
			myAsmInstanceId = Long.valueOf(0);
		}
		return new Object[] {myAsmInstanceId, id};
	}

	@Override
	protected Object getMainCollection() {
		return mainCollection;
	}

	/**
	 * The two DAO lookups are made for their side effect and their results are discarded. The
	 * query runs before the lock is taken. On failure, status becomes FAIL, an alarm is raised,
	 * and mainCollection keeps its previous contents.
	 */
	public void init() {
		if (log.isFineEnabled())
			log.fine("Initializing " + this.getClass().getSimpleName());
		getAsmInstanceDAO();
		if (!DMUtilities.isBranch()) {
			getUserCommunityDAO();
		}
		Collection<Long> mainCollectionTMP;
		try {
			mainCollectionTMP = (Collection<Long>) dataSource.executeQuery(getLocalAsmCommProfileIDs, getAllParams(), collectionMapper);
			setStatus(DataMgr.Status.OKAY);
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + this.getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}
		if (okay()) {
			try {
				lock.acquireWriteLock();
				mainCollection = mainCollectionTMP;
			} finally {
				lock.releaseWriteLock();
			}
		}
	}

	/**
	 * Reads the count from the first column, or returns null when no row comes back.
	 */
	protected static final ResultSetMapper communityMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			if (rs.next())
				return rs.getInt(1);
			else
				return null;
		}
	};

	@SuppressWarnings("unchecked") 
	protected List<OldNewDataDiffs> compareOldNewData(Object oldData, Object newData) {
		List<OldNewDataDiffs> diffList = new ArrayList<OldNewDataDiffs>();
		Collection<Long> oldCollection = (Collection<Long>) oldData;
		Collection<Long> newCollection = (Collection<Long>) newData;

		for (Long id : oldCollection) {
			if (!newCollection.contains(id))
				diffList.add(new OldNewDataDiffs(construct(id), null));
		}
		for (Long id : newCollection) {
			if (!oldCollection.contains(id))
				diffList.add(new OldNewDataDiffs(null, construct(id)));
		}

		return diffList;
	}

	public String getMainTable() {
		return "asmcommprofile";
	}

	public void updateDAO(DAOTableEvent event) {
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		long id = event.getKey();	
		if (log.isFineEnabled())
			log.fine(logTag(operation, tableName, id));

		// oldIds and newIds stay parallel: index i pairs a removed object with null, or null with
		// an added one. Listeners are called only after the finally block has released the lock.
		boolean lockHeld = false;
		List<Object> oldIds = new ArrayList<Object>();
		List<Object> newIds = new ArrayList<Object>();
		try {
			if ("csuser".equals(tableName)) {
				if (operation == DAOReplicationEvent.OperationType.UPDATE) {
					// A csuser update can flip the deleted flag. Every row belongs to the same
					// user, so the first row's isdeleted value stands for all of them.
					Map<Long, Boolean> userMap = (Map<Long, Boolean>) dataSource.executeQuery(getIdsByUserId, getSingleParams(id), userMapper);
					if (!userMap.isEmpty()) {
						if (log.isFinestEnabled())
							log.finest(logTag(operation, tableName, id) + "AsmCommProfile deleted state update: " + userMap);
						boolean deleted = userMap.values().iterator().next();
						lock.acquireWriteLock();
						lockHeld = true;
						if (deleted) {
							// Only ids actually removed are reported, so a repeated event for an
							// already deleted user notifies nobody.
							for (Long key : userMap.keySet()) {
								if (mainCollection.remove(key)) {
									oldIds.add(construct(key));
									newIds.add(null);
								}
							}
						} else {
							for (Long key : userMap.keySet()) {
								if (!mainCollection.contains(key)) {
									oldIds.add(null);
									newIds.add(construct(key));
									mainCollection.add(key);
								}
							}
						}
					}
				}
			} else if ("asmcommprofile".equals(tableName)) {
				// Any operation on an asmcommprofile row is resolved by asking the database
				// whether the id is local now, then moving the id into or out of the collection.
				boolean local = (Boolean) dataSource.executeQuery(isLocal, getSingleParams(id), booleanMapper);
				lock.acquireWriteLock();
				lockHeld = true;
				if (local) {
					if (!mainCollection.contains(id)) {
						oldIds.add(null);
						newIds.add(construct(id));
						mainCollection.add(id);
					}
				} else {
					if (mainCollection.remove(id)) {
						oldIds.add(construct(id));
						newIds.add(null);
					}
				}
			}
		} catch (Exception e) {
			// The lock is released before reinit, and clearing lockHeld keeps the finally block
			// from releasing it a second time.
			if (lockHeld) {
				lock.releaseWriteLock();
				lockHeld = false;
			}
			log.error(logTag(operation, tableName, id)+"Error updating " + this.getClass().getSimpleName() + " object; re-initializing", e);
			reinit();
			if (!okay()) {
				log.error(logTag(operation, tableName, id)+"Reinit NOT successful!");
				return;
			}
		} finally {
			if (lockHeld)
				lock.releaseWriteLock();
		}
		if (!oldIds.isEmpty())
			updateListeners(oldIds, newIds);
		if (log.isFineEnabled())
			log.fine(logTag(operation, tableName, id)+"update successful");
	}

	public void objectChanged(Object oldObject, Object newObject) {
		if (log.isFinestEnabled())
			log.finest("objectChanged: " + oldObject + " became " + newObject);
		if (oldObject instanceof AsmInstance || newObject instanceof AsmInstance) {
			// A null current instance means AsmInstanceDAO has no instance yet.
			AsmInstance curInstance = getAsmInstanceDAO().getMyAsmInstance();
			if (curInstance == null)
				// Not initialized yet so just ignore this change
				return;

			AsmInstance newInstance = (AsmInstance) newObject;
			// This is a reference comparison, so only a change whose new object is our current
			// instance counts. When there is also no old object, it is a newly created identity
			// and the id list is reloaded.
			if (curInstance == newInstance) {
				AsmInstance oldInstance = (AsmInstance) oldObject;
				if (oldInstance != null) {
					if (log.isFinestEnabled())
						log.finest("Doing nothing as result of "+AsmInstance.class.getSimpleName()+" change.");
				} else {
					if (log.isFineEnabled())
						log.fine("Reinitializing because we have a new AsmInstance identity");
					reinit();
				}
			} else {
				if (log.isFinestEnabled())
					log.finest("Doing nothing as result of "+AsmInstance.class.getSimpleName()+" change.");
			}
		} else if (oldObject instanceof UserCommunityAssign || newObject instanceof UserCommunityAssign) {
			// The community id comes from the old assignment when present, otherwise from the new
			// one. A failed query leaves count null, and the change is then ignored.
			Integer count = null;
			Object[] params = null;
			try {
				if (oldObject != null)
					params = new Object[] { ((UserCommunityAssign) oldObject).getAsmusercommunity_id() };
				else
					params = new Object[] { ((UserCommunityAssign) newObject).getAsmusercommunity_id() };
				count = (Integer) dataSource.executeQuery(getCommunityCount, params, communityMapper);
			} catch (Exception e) {
				log.warn(e + " - while querying for number of AsmCommProfiles in community " + Arrays.toString(params));
			}
			// An assignment change triggers reinit only when the community still holds profiles
			// and the old or new assignment names our instance id.
			if (count != null && count.intValue() > 0) {
				AsmInstance myInstance = getAsmInstanceDAO().getMyAsmInstance();
				if (myInstance != null) {
					UserCommunityAssign oldAssign = (UserCommunityAssign) oldObject;
					UserCommunityAssign newAssign = (UserCommunityAssign) newObject;
					if ((oldAssign != null && myInstance.getId() == oldAssign.getAsmInstance_id()) ||
					    (newAssign != null && myInstance.getId() == newAssign.getAsmInstance_id())) {
						// An assignment involving our AsmInstance has been modified; need to re-init
						log.error("A User Community that we are a member of was modified even though there are AsmCommProfiles assigned to it. This should never happen! Reinitializing, since we can't handle this in-line.");
						reinit();
						return;
					}
				}
			}
			if (log.isFinestEnabled())
				log.finest("Doing nothing as result of "+UserCommunityAssign.class.getSimpleName()+" change.");
		} else {
			// Any other object type triggers a full reload.
			log.warn("Received unexpected change alert for " + oldObject + " changing to " + newObject + "; re-initializing");
			reinit();
		}
	}

	/**
	 * Answers from memory under the read lock, without a database query.
	 */
	public boolean isLocal(long id) {
		lock.acquireReadLock();
		try {
			return mainCollection.contains(id);
		} finally {
			lock.releaseReadLock();
		}
	}

	/**
	 * Gets the Set of all our current local AsmCommProfile IDs
	 * @return			our current local AsmCommProfile IDs
	 */
	@SMConsole(description="Print a list of all local AsmCommProfile IDs.")
	public Collection<Long> getLocalAsmCommProfileIDs() {
		lock.acquireReadLock();
		try {
			// A copy is taken under the read lock so the caller can iterate over it after the lock
			// is released.
			return Collections.unmodifiableCollection(new ArrayList<Long>(mainCollection));
		} finally {
			lock.releaseReadLock();
		}
	}
	
	/**
	 * Prints the chosen SQL. A DAO is constructed because getIdsByUserId is assigned in the
	 * constructor.
	 */
	public static void main (String[] args ) {
		LocalAsmCommProfileDAO dao = new LocalAsmCommProfileDAO();
		System.out.println( "getLocalAsmCommProfileIDs=" + getLocalAsmCommProfileIDs );
		System.out.println( "isLocal=" + isLocal );
		System.out.println( "getIdsByUserId=" + dao.getIdsByUserId );
	}
}
