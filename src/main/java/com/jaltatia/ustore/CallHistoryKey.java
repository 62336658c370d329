package com.jaltatia.ustore;

import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;

/**
 * Names the call history of one comm profile set in one user-store keyspace: the calllog and
 * calllogids rows of that keyspace keyed by the set's id (set_id). Equal when both parts are.
 */
public class CallHistoryKey {

    private final UserStoreKeyspace keyspace;

    private final long setId;

    public CallHistoryKey(UserStoreKeyspace keyspace, long setId) {
        this.keyspace = keyspace;
        this.setId = setId;
    }

    public UserStoreKeyspace getKeyspace() {
        return keyspace;
    }

    /**
     * The comm profile set id, the set_id of the key's rows.
     */
    public long getSetId() {
        return setId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof CallHistoryKey))
            return false;
        CallHistoryKey other = (CallHistoryKey) obj;
        return setId == other.setId
                && (keyspace == null ? other.keyspace == null : keyspace.equals(other.keyspace));
    }

    @Override
    public int hashCode() {
        return 31 * (keyspace == null ? 0 : keyspace.hashCode()) + Long.hashCode(setId);
    }

    @Override
    public String toString() {
        return "CallHistoryKey[keyspace=" + (keyspace == null ? null : keyspace.getName()) + ", setId=" + setId + "]";
    }
}
