package com.jaltatia.asm.datamgr.loadrulekeys;

/**
 * Key class of the "local" load rule: whether a DataMgr keeps only what is local to this
 * instance ("true") or everything.
 */
public final class Local {
	private Local() {
	}
}
