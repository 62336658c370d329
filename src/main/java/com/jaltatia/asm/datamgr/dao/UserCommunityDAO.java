/*
 * Loads every asmusercommunityassign row as a UserCommunityAssign keyed by its row id:
 * WholeTableDAO runs getAllQuery, calls mapRow for each row, and reloads the whole table on any
 * update event.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.datamgr.objectapi.UserCommunityAssign;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The assignments of user communities to AsmInstances, the rows of asmusercommunityassign, by
 * row id.
 */
public class UserCommunityDAO extends WholeTableDAO<UserCommunityAssign> {

	/**
	 * The row id must come back as "id", since WholeTableDAO reads it by that name before it calls
	 * mapRow.
	 */
	protected static final String getAllAssigns =
		"SELECT id, asmusercommunity_id, asminstance_id FROM asmusercommunityassign";

	@Override
	protected String getAllQuery() {
		return getAllAssigns;
	}

	@Override
	protected UserCommunityAssign mapRow(long id, ResultSet rs) throws SQLException {
		return new UserCommunityAssign(id, rs.getLong("asmusercommunity_id"), rs.getLong("asminstance_id"));
	}

	@Override
	protected String getMainTable() {
		return "asmusercommunityassign";
	}
}
