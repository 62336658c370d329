package com.jaltatia.asm.datamgr.objectapi;

/**
 * A CsCommProfileSet local to this instance; the id is the set's.
 */
public class LocalCommProfileSet extends LocalObject {
	public LocalCommProfileSet(long id) {
		super(id);
	}
}
