package com.jaltatia.asm.datamgr.objectapi;

/**
 * An object that is local to this instance, named by its id. The local DAOs hand these to their
 * listeners: old alone when an object stopped being local, new alone when it became local.
 */
public abstract class LocalObject {
	protected final long id;

	protected LocalObject(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + id + "]";
	}
}
