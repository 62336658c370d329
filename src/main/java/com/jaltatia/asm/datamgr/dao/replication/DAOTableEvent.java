package com.jaltatia.asm.datamgr.dao.replication;

/**
 * A change to one row of one table, named by the row's key.
 */
public class DAOTableEvent extends DAOReplicationEvent {
	private final String tableName;
	private final long key;

	public DAOTableEvent(String tableName, OperationType operation, long key) {
		super(operation);
		this.tableName = tableName;
		this.key = key;
	}

	public String getTableName() {
		return tableName;
	}

	public long getKey() {
		return key;
	}
}
