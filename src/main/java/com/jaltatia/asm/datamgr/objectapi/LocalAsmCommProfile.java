package com.jaltatia.asm.datamgr.objectapi;

/**
 * An AsmCommProfile local to this instance; the id is the AsmCommProfile's.
 */
public class LocalAsmCommProfile extends LocalObject {
	public LocalAsmCommProfile(long id) {
		super(id);
	}
}
