/*
 * Holds one assignment of a user community to an instance as three ids. Equality needs all three
 * to match, while the hash uses the row id alone.
 */
package com.jaltatia.asm.datamgr.objectapi;

/**
 * One row of asmusercommunityassign: a user community assigned to an AsmInstance.
 */
public class UserCommunityAssign {
	protected final long id;
	protected final long asmusercommunity_id;
	protected final long asmInstance_id;

	public UserCommunityAssign(long id, long asmusercommunity_id, long asmInstance_id) {
		this.id = id;
		this.asmusercommunity_id = asmusercommunity_id;
		this.asmInstance_id = asmInstance_id;
	}

	public long getAsmusercommunity_id() {
		return asmusercommunity_id;
	}

	public long getAsmInstance_id() {
		return asmInstance_id;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also returns false for null.
		if (!(obj instanceof UserCommunityAssign))
			return false;
		UserCommunityAssign other = (UserCommunityAssign) obj;
		return id == other.id && asmusercommunity_id == other.asmusercommunity_id
				&& asmInstance_id == other.asmInstance_id;
	}

	@Override
	public int hashCode() {
		// Hashing the id alone stays consistent with equals, since equal objects share an id; rows
		// with the same id but other foreign keys only land in the same bucket.
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return "UserCommunityAssign [id=" + id + ", asmusercommunity_id=" + asmusercommunity_id
				+ ", asmInstance_id=" + asmInstance_id + "]";
	}
}
