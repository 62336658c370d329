package com.jaltatia.asm.datamgr;

/**
 * One change found between an old and a new main collection: old only for a removal, new only
 * for an addition, both for a changed object.
 */
public class OldNewDataDiffs {
	private final Object oldData;
	private final Object newData;

	public OldNewDataDiffs(Object oldData, Object newData) {
		this.oldData = oldData;
		this.newData = newData;
	}

	public Object getOldData() {
		return oldData;
	}

	public Object getNewData() {
		return newData;
	}
}
