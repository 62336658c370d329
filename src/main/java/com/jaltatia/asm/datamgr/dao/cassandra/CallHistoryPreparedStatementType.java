package com.jaltatia.asm.datamgr.dao.cassandra;

/**
 * Each constant selects one CQL statement in CallHistoryPreparedStatements.prepareStatement, whose
 * switch has no default, so a new constant needs its own case there. calllog rows are addressed by
 * set_id and id, and calllogids holds one ids collection per set_id. ADD_CALLLOG and
 * ADD_CALLLOGIDS, like the matching DELETE_ constants, each touch only one of the two tables.
 */
public enum CallHistoryPreparedStatementType {

    /**
     * Add a call history log entry
     */
    ADD_CALLLOG,
    /**
     * Add a call history entry ID to the Call-History Log Map
     */
    ADD_CALLLOGIDS,
    /**
     * This is to delete the call logs of a set_id with IDs after a given ID.
     */
    DELETE_CALLLOG_SETID,
    /**
     * This is to delete all the call logs with a specific set_id.
     */
    DELETE_ALL_CALLLOG_SETID,
    /**
     * Remove the Call-History Log Map of a set_id
     */
    DELETE_CALLLOGIDS_SETID,
    /**
     * Remove a call history log entry by set_id and entry ID
     */
    DELETE_CALLLOG_SETID_ID,

    /**
     * Remove a call history entry ID from the Call-History Log Map
     */
    DELETE_CALLLOGIDS_SETID_ID,

    /**
     * gets the Call-History Log using the set_id
     */
    GET_CALLLOG,

    /**
     * Gets the list of Call-History Log ID entries
     */
    GET_CALLLOGIDS,

    /**
     * gets the Call-History Log using the set_id, limited to a number of entries
     */
    GET_CALLLOG_LIMIT,

    /**
     * gets all distinct set_ids of the Call-History Log Map
     */
    GET_SETID_CALLLOGIDS,

    /*
     * (number of calllogids by set_id) 
     */
    GET_USERID_COUNT_CALLLOGIDS,

    /**
     * gets the Call-History Log using the entry ID range from the beginning through the give ID
     */
    GET_MIGRATION_CALLLOG,

    /**
     * method to set global-migration flag in calllog table
     */
    SET_MIGRATION_CALLLOG,

    /**
     * method to delete global-migrated flag in calllog table
     */
    CLEAR_MIGRATION_CALLLOG,

    /**
     * This query provides additional field for migration flag.
     * select data from calllog table.
     */
    GET_CALLLOG_WITH_GLOBALMIGRATED,
    /**
     * gets the Call-History Log using the set_id, limited to a number of entries,
     * with migration flag 
     */
    GET_CALLLOG_LIMIT_WITH_GLOBALMIGRATED
}
