/*
 * Keeps an in-memory cache of one comm profile type, keyed by profile id, along with a map from
 * comm profile set id to profile id. The cache is filled by init, patched by updateDAO on
 * replication events, and fed by objectChanged when local comm profile sets come or go. The
 * localOnly flag, set from the "local" load rule, chooses between the all-profiles SQL and the
 * instance-filtered SQL, and it also chooses the matching bind parameters. Readers and writers
 * share the two maps under the inherited lock, and a change of locality after initialization
 * forces a full reinit.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.loadrulekeys.Local;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;
import com.jaltatia.asm.datamgr.objectapi.LocalCommProfileSet;
import com.jaltatia.common.logging.client.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@ConsumesLoadRules(key = Local.class)
public abstract class CommProfileDAO extends IsDeletedHandler {

    private final Logger log = AsmLogger.getLogger(CommProfileDAO.class);

    /**
     * Map of ObjectId to CsCommProfile
     */
    protected ConcurrentMap<Long, CsCommProfile> csCommProfileMap = new ConcurrentHashMap<Long, CsCommProfile>();

    /**
     * Map of CsCommProfileSet id to object id
     */
    protected Map<Long, Long> setIdMap = new HashMap<Long, Long>();
    
    /**
     * Chooses the local query and parameter variants in every get*Query and get*Params method. It
     * starts true and is normally changed only by setLoadRules.
     */
    protected boolean localOnly = true;
    /**
     * Declared above the joinLocalSmType and whereLocalSmType fields because field initializers
     * run in order, so it is already assigned when they read it.
     */
    protected boolean isBranch = DMUtilities.isBranch();
    
    /**
     * Built lazily by getDependentTables and returned as-is on later calls.
     */
    private List<String> dependentTables = null;

    /**
     * Skips profiles whose set id is in the inherited isDeletedCommProfileSetId list. The
     * subclass's profile type is inserted as a quoted SQL literal.
     */
    protected final String getAllProfiles = getSelectFields()
        + " WHERE cs.cscommprofilesetid NOT IN (" + isDeletedCommProfileSetId
        + ") AND " + "cs.commprofiletype = '" + getCommProfileType() + "'";
    
    /**
     * When joinAsmCommProfile is true, this also joins a second cscommprofile row (cs_a) in the
     * same set and its asmcommprofile row. The local filters then use that row's user community or
     * survivability server.
     */
    protected final String joinLocalCommon =
    		" JOIN cscommprofileset set ON cs.cscommprofilesetid = set.id" +
            (joinAsmCommProfile() ? 
            " JOIN cscommprofile cs_a ON cs_a.cscommprofilesetid = set.id " +
        	" JOIN asmcommprofile asm ON asm.id = cs_a.id" : "");
    
    protected final String joinLocalCore = 
    		" JOIN asmusercommunityassign uca ON uca.asmusercommunity_id = asm.usercommunity_id";
    
    protected final String joinLocalBranch = " JOIN asminstance ai ON asm.survivability_server_id = ai.sipentity_id";

    /**
     * Fixed once at construction: a branch install filters by the asminstance tied to the
     * survivability server, and a core install filters through the user community assignment.
     */
    protected final String joinLocalSmType = 
    		isBranch ? joinLocalBranch : joinLocalCore;
    
    protected final String whereLocalCore =
    		" AND uca.asmusercommunity_id = asm.usercommunity_id" +
            " AND uca.asminstance_id = ?";
    
    protected final String whereLocalBranch = " AND ai.id = ?";

    protected final String whereLocalSmType = 
    		isBranch ? whereLocalBranch : whereLocalCore;
    
    /**
     * The single "?" comes from whereLocalSmType, so the init parameters must supply exactly one
     * instance value.
     */
    protected final String getAllLocalProfiles = getSelectFields() +
    		joinLocalCommon + joinLocalSmType  
        + " WHERE set.csuserid NOT IN (" + isDeletedCsUserId + ")"
        + " AND cs.commprofiletype = '" + getCommProfileType() + "'"
        + (joinAsmCommProfile() ? " AND cs_a.commprofiletype = 'SIP'" : "" )
        + whereLocalSmType; // SIP is hard-coded!

	/**
	 * Unlike getAllProfiles, this excludes profiles through the owning user's isdeleted flag.
	 */
	protected final String getProfileBase = getSelectFields()
			+ " JOIN cscommprofileset set ON set.id = cs.cscommprofilesetid"
			+ " JOIN csuser u ON u.id = set.csuserid" + " WHERE "
			+ "cs.commprofiletype = '" + getCommProfileType() + "' "
			+ "AND u.isdeleted= false";
	protected final String getProfile = getProfileBase + " AND cs.id = ?";
    /**
     * The local variants keep the instance placeholder from whereLocalSmType ahead of the trailing
     * cs.id or set id placeholder. Any parameter array must follow that order.
     */
    protected final String getLocalProfileBase = getSelectFields()
		+ joinLocalCommon + joinLocalSmType + 
    	 " JOIN csuser u ON u.id = set.csuserid" +
		 " WHERE u.isdeleted = false" +
		 " AND cs.commprofiletype = '" + getCommProfileType() + "'" +
		 (joinAsmCommProfile() ? " AND cs_a.commprofiletype = 'SIP'" : "" ) +
		 whereLocalSmType;
	
	protected final String getLocalProfile = getLocalProfileBase + " AND cs.id = ?";

    protected final String getProfilesBySetId = getProfileBase
        + " AND cs.cscommprofilesetid = ?";

    protected final String getLocalProfilesBySetId = getLocalProfileBase
        + " AND cs.cscommprofilesetid = ?";

    public CommProfileDAO() {
    	super(true);

    	// Override the superclass query; ids are found through the comm profile set and its user.
    	getIdsByUserId = "SELECT cs.id, u.isdeleted FROM cscommprofile cs"
    			+ " JOIN cscommprofileset set ON cs.cscommprofilesetid=set.id"
    			+ " JOIN csuser u ON set.csuserid=u.id"
    			+ " WHERE u.id = ?";
    }

    /**
     * Recomputes localOnly from the merged load rules and rebuilds the cache only when the value
     * actually changes after the first init.
     */
    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
    	super.setLoadRules(appLoadRules);
    	boolean reinit = false;
    	
    	// Minimize extra work by defaulting to the best cache value.
    	boolean bestCacheValue = true;
    	
    	// Only the "local" key, compared case-insensitively, is honoured. A single value that does
    	// not parse as true turns locality off. For example, {"true","no"} gives false, and an
    	// empty value set leaves it true.
    	for (Map.Entry<String, Set<String>> entry : loadRules.entrySet()) {
    		if ("local".equals(entry.getKey().toLowerCase())) {
    			for (String value : entry.getValue()) {
    				if (!Boolean.parseBoolean(value)) {
    					bestCacheValue = false;
    					break;
    				}
    			}
    		}
    		else {
    			log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
    		}
    	}
    	
    	if (bestCacheValue != localOnly) {
    		if (log.isFineEnabled()) {
    			log.fine("Setting Locality filter to " + bestCacheValue);
    		}
    		localOnly = bestCacheValue;
    		reinit = true;
    	}
    	
    	// Before the first init there is nothing to rebuild, because init will read the new
    	// localOnly anyway.
    	if (reinit && !uninitialized()) {		// clearly we have changed state!
			reinit();
		}
    }
    
    // Side door method; "real" code must use setLoadRules(Collection<LoadRule> appLoadRules)
    protected void setLocalOnly(boolean value) {
    	// Outside JUnit this always throws. Even under JUnit it only flips the flag and does not
    	// reinit.
    	if (!AsmCommon.jUnitEnvironment) {
			throw new IllegalStateException("Attempt to directly set Load Rule!");
		}
    	localOnly = value;
    }
    
    protected abstract String getSelectFields();

    protected abstract String getCommProfileType();
    
    /**
     * Subclasses returning false drop the cs_a and asm joins and the SIP condition from every
     * local query.
     */
    protected boolean joinAsmCommProfile() {
    	return true;
    }
    
    protected abstract ResultSetMapper getMapper();

    protected String getInitQuery() {
    	return localOnly ? getAllLocalProfiles : getAllProfiles;
    }
    
    protected String getUpdateQuery() {
        return localOnly ? getLocalProfile : getProfile;
    }

    protected String getSetQuery() {
        return localOnly ? getLocalProfilesBySetId : getProfilesBySetId;
    }

    protected Object[] getInitParams() {
    	return localOnly ? DMUtilities.getLocalAsmInstanceParams() : new Object[] {};
    }
    
    /**
     * Local mode adds the id to the instance parameters, while the full queries bind only the id.
     * getSetQuery also uses this, in which case id is a set id.
     */
    protected Object[] getUpdateParams(Object id) {
    	return localOnly ? DMUtilities.getLocalAsmInstanceParams(id) : new Object[] {id};
    }
    
	protected LocalCommProfileSetDAO getLocalCommProfileSetDAO() {
		return (LocalCommProfileSetDAO) getDataMgr(LocalCommProfileSetDAO.class);
	}
	
    @SuppressWarnings("rawtypes")
    @Override
	protected Object getMainCollection() {
		return csCommProfileMap;
	}

	@SuppressWarnings("unchecked")
    @Override
    public void init() {
        if (log.isFineEnabled()) {
        	log.fine("Initializing " + getClass().getSimpleName());
        }
        
        if (localOnly) {
        	// Make sure the LocalCommProfileSetDAO is obtained and initialized.
        	getLocalCommProfileSetDAO();
        }
        
        // The queries fill fresh maps so that readers keep seeing the old cache until the swap
        // under the write lock.
        ConcurrentMap<Long, CsCommProfile> csCommProfileMapTMP = 
        		new ConcurrentHashMap<Long, CsCommProfile>();
        
        Map<Long, Long> setIdMapTMP = new HashMap<Long, Long>();
        
        Object[] params = getInitParams();
        
        try {
        	// When localOnly is true and the first parameter is 0, the query is skipped. Both maps
        	// stay empty, yet the status still becomes OKAY.
        	if (!localOnly || ((Long) params[0]).longValue() != 0L) {
        		csCommProfileMapTMP = 
        				(ConcurrentMap<Long, CsCommProfile>) dataSource.executeQuery(getInitQuery(), params, getMapper());
            
        		// Only one profile id is kept per set. If two profiles share a set id, the one
        		// iterated last wins.
        		for (CsCommProfile profile : csCommProfileMapTMP.values()) {
        			setIdMapTMP.put(profile.getCsCommProfileSetId(), profile.getId());
        		}
        	}
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        if (okay()) {
            try {
                lock.acquireWriteLock();
                // Both references are replaced together under the write lock, so no reader sees a
                // profile map paired with the wrong set map.
                this.csCommProfileMap = csCommProfileMapTMP;
                this.setIdMap = setIdMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        } 
    }

    /**
     * Overridden to add in inter-related tables.
     */
    @Override
    public List<String> getDependentTables() {
    	if (dependentTables != null) {
    		return dependentTables;
    	}
    	
    	// Appends to the list the superclass returns. The contains checks keep each table name
    	// from being added twice.
    	dependentTables = super.getDependentTables();
    	
		if (!dependentTables.contains("cscommprofileset")) {
			dependentTables.add("cscommprofileset");
		}
		
		if (!dependentTables.contains("asmcommprofile")) {
			dependentTables.add("asmcommprofile");
		}
		
		if (!dependentTables.contains("pscommprofile")) {
			dependentTables.add("pscommprofile");
		}
		
		if (!dependentTables.contains("cmcommprofile")) {
			dependentTables.add("cmcommprofile");
		}
		
		if (!dependentTables.contains("zr_commprofile")) {
			dependentTables.add("zr_commprofile");
		}
		
		if (!dependentTables.contains("cshandle")) {
			dependentTables.add("cshandle");
		}
    	
    	if (!dependentTables.contains("cscommprofile")) {
    		dependentTables.add("cscommprofile");
    	}
    	
    	return dependentTables;
    }
    
	/**
	 * Applies one replication event to the cache and then notifies listeners if the cached profile
	 * changed. The database query runs before the write lock is taken, so readers are blocked only
	 * for the map edits.
	 */
	@SuppressWarnings("unchecked")
    @Override
    public void updateDAO(DAOTableEvent event) {    	
	    DAOReplicationEvent.OperationType operation = event.getOperation();
	    String tableName = event.getTableName();
	    Long id = event.getKey();
	    
	    // User changes are delegated only in full mode. In local mode they are ignored here.
	    if ("csuser".equals(tableName)) {
	    	if (!localOnly) {
	    		super.updateDAO(event);
	    	}
	    	return;
	    }
	    
		if (log.isFineEnabled()) {
	        log.fine(logTag(operation, tableName, id));
	    }
	    
	    boolean locked = false;
	    CsCommProfile oldProfile = null, newProfile = null;
	    
	    try {
	        if (getMainTable().equals(tableName)) {
	            // The actual CS Comm Profile changed
	            if (operation != DAOReplicationEvent.OperationType.DELETE) {
	                Map<Long, CsCommProfile> map = (Map<Long, CsCommProfile>) dataSource
	                    .executeQuery(getUpdateQuery(), getUpdateParams(id),
	                        getMapper());
	                // A profile the query does not return, for example one filtered out by the
	                // local SQL, ends up treated like a delete.
	                newProfile = map.get(id);
	            }
	            lock.acquireWriteLock();
	            locked = true;
	            // The old set-to-profile entry is removed before the new one is added, so a
	            // profile that moved to another set leaves no stale set id behind.
	            oldProfile = csCommProfileMap.remove(id);
	            if (oldProfile != null) {
	                setIdMap.remove(oldProfile.getCsCommProfileSetId());
	            }
	            if (newProfile != null) {
	                // for updates or inserts
	                csCommProfileMap.put(id, newProfile);
	                setIdMap.put(newProfile.getCsCommProfileSetId(),
	                    newProfile.getId());
	            }
	        } else if ("cscommprofileset".equals(tableName)) {
	            // A CS Comm Profile Set changed in some way
	            Long oldProfileId = null;
	            Map<Long, CsCommProfile> map = null;
	            // Here id is a set id. Only the first profile the query returns for that set is
	            // cached.
	            if (operation != DAOReplicationEvent.OperationType.DELETE) {
	                map = (Map<Long, CsCommProfile>) dataSource.executeQuery(
	                    getSetQuery(), getUpdateParams(id),
	                    getMapper());
	            }
	            lock.acquireWriteLock();
	            locked = true;
	            // The set map locates the old profile, so a set missing from setIdMap leaves its
	            // profile in csCommProfileMap.
	            oldProfileId = setIdMap.remove(id);
	            if (oldProfileId != null) {
	                oldProfile = csCommProfileMap.remove(oldProfileId);
	            }
	            if ((map != null) && !map.isEmpty()) {
	                // for updates or inserts
	                newProfile = map.values().iterator().next();
	                csCommProfileMap.put(newProfile.getId(), newProfile);
	                setIdMap.put(id, newProfile.getId());
	            }
	        }
	    } catch (DMException e) {
	        // The lock is released here and locked is cleared so that finally does not release it
	        // a second time. Otherwise reinit could not take the write lock itself.
	        if (locked) {
	            lock.releaseWriteLock();
	            locked = false;
	        }
	        // The old and new profiles are cleared so that no listener notification follows a
	        // failed update. Reinit replaces the maps wholesale instead.
	        oldProfile = null;
	        newProfile = null;
	        log.error(logTag(operation, tableName, id) + "Error updating "
	            + getClass().getSimpleName() + " object; re-initializing", e);
	        reinit();
	        
	        if (!okay()) {
	        	log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
	        	return;
	        }
	    } finally {
	        if (locked) {
	            lock.releaseWriteLock();
	        }
	    }
	    
        // Listeners fire only on a real change, judged by equals. When both profiles are null, as
        // for a delete of an uncached id, nothing fires.
        if (oldProfile == null ? newProfile != null : !oldProfile.equals(newProfile)) {
            // Notify so that we trigger updates on 
            // all other listeners! (Cascading event)
            updateListeners(oldProfile, newProfile);
        }
        
        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id) + "update successful");
        }
	}
	
    /**
	 * Overridden to handle the case of being notified due to updates to the LocalCommProfileSetDAO 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void objectChanged(Object oldObject, Object newObject) {
		
		// Turns additions and removals of local sets into cscommprofileset INSERT or DELETE
		// events, reusing the set-id path in updateDAO.
		if ((oldObject instanceof LocalCommProfileSet) || 
			(newObject instanceof LocalCommProfileSet)) {
			
			if (!localOnly) {
				// This should never happen
				return;
			}
			
			if (newObject == null) {				// REMOVE
				// The set's id becomes the event key, which updateDAO then looks up in setIdMap.
				long cmId = ((LocalCommProfileSet) oldObject).getId();
				updateDAO(new DAOTableEvent(
					"cscommprofileset",
					DAOReplicationEvent.OperationType.DELETE,
					cmId));
			}
			else if (oldObject == null) {			// ADD
				long cmId = ((LocalCommProfileSet) newObject).getId();
				updateDAO(new DAOTableEvent(
					"cscommprofileset",
					DAOReplicationEvent.OperationType.INSERT,
					cmId));
			}
			// NO-OP for OLD != NULL and NEW != NULL
			
			return;
		}
			
		// All other object types follow the inherited listener handling.
		super.objectChanged(oldObject, newObject);
	}
	
    /**
     * Dumps all six built query strings to standard output, including the core or branch variant
     * chosen at construction.
     */
    protected void printQueries() {
        System.out.println("getAllProfiles=" + getAllProfiles);
        System.out.println("getAllLocalProfiles=" + getAllLocalProfiles);
    	System.out.println("getProfile=" + getProfile);
    	System.out.println("getLocalProfile=" + getLocalProfile);
        System.out.println("getProfilesBySetId=" + getProfilesBySetId);
        System.out.println("getLocalProfilesBySetId=" + getLocalProfilesBySetId);
    }
}
