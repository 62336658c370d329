package com.jaltatia.asm.datamgr.dao.cassandra;

/**
 * Names the keyspace whose statements PreparedStatements.prepareStatement builds: prepareQuery puts
 * the name of the keyspace it builds in place of the keyspace marker.
 */
public class UserStoreKeyspaceBuilder {

    private final UserStoreKeyspace keyspace;

    public UserStoreKeyspaceBuilder(UserStoreKeyspace keyspace) {
        this.keyspace = keyspace;
    }

    public UserStoreKeyspace build() {
        return keyspace;
    }
}
