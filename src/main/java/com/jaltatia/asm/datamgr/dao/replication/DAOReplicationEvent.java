package com.jaltatia.asm.datamgr.dao.replication;

/**
 * A change replicated from the database: what kind of change it was.
 */
public class DAOReplicationEvent {
	public enum OperationType { INSERT, UPDATE, DELETE }

	protected final OperationType operation;

	public DAOReplicationEvent(OperationType operation) {
		this.operation = operation;
	}

	public OperationType getOperation() {
		return operation;
	}
}
