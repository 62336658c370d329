package com.jaltatia.asm.datamgr.objectapi;

/**
 * A database row that has an id and a name column: the table and the name field it is kept in.
 */
public interface NameableDBObject {

    Long getId();

    void setId(Long id);

    String getTableName();

    String getFieldName();
}
