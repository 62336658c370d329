package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.objectapi.CallLog;

import java.util.List;
import java.util.UUID;

/**
 * CallHistory is the public interface stated for add and get history log in a local dc.
 */
public interface SMCallHistoryAPI {

	/**
	 * Add the call history associated with an entity (caller entity). If
	 * timeToLive is null or between 1 and 2147483647, then timeToLive will be
	 * used to set the time to live of the call history being added if
	 * timeToLive is greater than the exiting time to live value of call history
	 * or there is no exiting time to live value. Otherwise, global time to live
	 * value will be set. If timeToLive is 0, then nothing will be done for this
	 * method.
	 *
	 * The timeToLive value should be no more than 630720000 seconds. If it is
	 * more than 630720000, it will be ignored and global time to live value
	 * will be used instead.
	 *
	 * Note: caller should use entity id as parameter to use the call. It
	 * does not perform any validation of entity type whether or not the correct
	 * type of entity has been supplied.
	 *
	 * @param entityId
	 *            Id of a caller whichever assigned to the entity
	 * @param timeToLive
	 * @param callHistory
	 *            Object of Call History record object
	 * @throws DMException
	 *             if an algorithm error or connect error occurred
	 * @throws IllegalArgumentException
	 *             if entity with the specified id is null
	 */
	public void addCallHistory(long entityId, Integer timeToLive, List<CallLog> callHistory) throws DMException;

	/**
	 * Get the latest call history associated with an entity from the
	 * local DC. If timeToLive is null or between 1 and 2147483647, and timeToLive is
	 * greater than the timeToLive value of call history, then the call history
	 * will be adjusted to have that timeToLive value. If timeToLive is 0, then
	 * the call history will be deleted immediately.
	 *
	 * The timeTolive value should be no more than 630720000 seconds. If it is more
	 * than 630720000, it will be ignored.
	 * @param entityId
	 * @param timeToLive
	 * @return List of call histories in an iterated manner
	 * @throws DMException if an algorithm error or connect error occurred
	 * @throws IllegalArgumentException if entity with the specified id is null
	 */
	public List<CallLog> getCallHistory(long entityId, Integer timeToLive) throws DMException;

	/**
	 * Delete an exiting call history from the data source
	 *
	 * @param entityId
	 *            id of a caller
	 * @param callHistoryIds
	 * @throws DMException
	 * @throws IllegalArgumentException
	 */
	public void deleteCallHistoryById(long entityId, List<UUID> callHistoryIds) throws DMException;

	/**
	 * Delete existing call history up to the specified limit from the data
	 * source.
	 *
	 * @param entityId
	 *            of a caller
	 * @param limit
	 *            of minimum call history remaining after deletion. Add it as 0
	 *            to delete all the remaining columns
	 * @throws DMException
	 * @throws IllegalArgumentException
	 */
	public void deleteCallHistoryByLimit(long entityId, int limit)  throws DMException;

    /**
     * Delete all call log
     * 
     * @param entityId
     *            of a caller
     * @throws DMException
     */
    public void deleteAllCallHistory(long entityId) throws DMException;

	/**
	 * Move call history from one entity to another entity.
	 *
	 * @param fromEntityId
	 *            of the source caller from where call history needs to be
	 *            copied
	 * @param toEntityId
	 *            of the target caller to which the call history needs to be
	 *            moved
	 * @throws DMException
	 * @throws IllegalArgumentException
	 */
	public void moveCallHistory(long fromEntityId, long toEntityId) throws DMException;
	
    /**
     * Checks the global time to live and sets it again if needed.
     * @param entityId Caller entity Id
     * @return true, if global time to live was set again
     * @throws DMException
     */
    public boolean checkAndSetGlobalTimeToLive(long entityId) throws DMException;
}
