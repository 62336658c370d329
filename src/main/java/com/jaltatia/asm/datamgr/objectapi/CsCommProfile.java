package com.jaltatia.asm.datamgr.objectapi;

/**
 * One row of cscommprofile: a comm profile and the comm profile set it belongs to. The kinds of
 * profile extend it with their own fields.
 */
public class CsCommProfile {
	protected final long id;
	protected final long csCommProfileSetId;

	public CsCommProfile(long id, long csCommProfileSetId) {
		this.id = id;
		this.csCommProfileSetId = csCommProfileSetId;
	}

	public long getId() {
		return id;
	}

	public long getCsCommProfileSetId() {
		return csCommProfileSetId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass())
			return false;
		CsCommProfile other = (CsCommProfile) obj;
		return id == other.id && csCommProfileSetId == other.csCommProfileSetId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
