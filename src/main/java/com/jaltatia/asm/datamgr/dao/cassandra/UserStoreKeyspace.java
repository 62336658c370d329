package com.jaltatia.asm.datamgr.dao.cassandra;

/**
 * A keyspace of the user store, known by its name: two with the same name are equal.
 */
public class UserStoreKeyspace {

    private final String name;

    public UserStoreKeyspace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof UserStoreKeyspace))
            return false;
        String otherName = ((UserStoreKeyspace) obj).name;
        return name == null ? otherName == null : name.equals(otherName);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return "UserStoreKeyspace[" + name + "]";
    }
}
