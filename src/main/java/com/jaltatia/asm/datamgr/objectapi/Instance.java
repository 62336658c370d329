/*
 * A serializable, immutable record of one server instance's id, SIP entity id, management host
 * name and branch flag. Its equals and hashCode both cover all four fields, so instances can key
 * hash maps and sets.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Objects;

/**
 * An instance of the server: its id, its SIP entity, the host name of its management access
 * point, and whether it is a branch instance.
 */
public class Instance implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final long id;
    protected final long sipEntityId;
    protected final String managementAccessPointHostName;
    protected final boolean isBranch;

    public Instance(long id, long sipEntityId, String managementAccessPointHostName, boolean isBranch) {
        this.id = id;
        this.sipEntityId = sipEntityId;
        this.managementAccessPointHostName = managementAccessPointHostName;
        this.isBranch = isBranch;
    }

    public long getId() {
        return id;
    }

    public String getManagementAccessPointHostName() {
        return managementAccessPointHostName;
    }

    public boolean isBranch() {
        return isBranch;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Compares classes exactly rather than using instanceof, so a subclass object never equals
        // a plain Instance even with the same four fields, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Instance other = (Instance) obj;
        // The host name may be null; Objects.equals treats two nulls as equal.
        return id == other.id && sipEntityId == other.sipEntityId && isBranch == other.isBranch
                && Objects.equals(managementAccessPointHostName, other.managementAccessPointHostName);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances always hash alike.
        return Objects.hash(id, sipEntityId, managementAccessPointHostName, isBranch);
    }

    @Override
    public String toString() {
        return "Instance [id=" + id + ", sipEntityId=" + sipEntityId
                + ", managementAccessPointHostName=" + managementAccessPointHostName
                + ", isBranch=" + isBranch + "]";
    }
}
