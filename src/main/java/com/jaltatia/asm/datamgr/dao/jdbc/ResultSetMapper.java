package com.jaltatia.asm.datamgr.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns the rows of a query into the object its caller wants.
 */
public interface ResultSetMapper {
	Object mapResults(ResultSet rs) throws SQLException;
}
