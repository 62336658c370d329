package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;
import com.jaltatia.asm.datamgr.objectapi.LocalObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the SM database and its replication service for the tests, on the PostgreSQL that
 * scripts/test.sh starts.
 */
public class DbTest {
	public static final long MY = Long.parseLong(System.getenv("ASM_INSTANCE_ID"));

	public static void sql(String sql, Object... params) throws SQLException {
		try (Connection c = DriverManager.getConnection(System.getenv("ASM_DB_URL"),
				System.getenv("ASM_DB_USER"), System.getenv("ASM_DB_PASSWORD"));
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		}
	}

	/** Changes rows, then hands DMFactory the event, as the replication service does. */
	public static void change(String table, OperationType op, long key, String sql, Object... params) throws SQLException {
		sql(sql, params);
		DMFactory.getInstance().processTableEvent(new DAOTableEvent(table, op, key));
	}

	/**
	 * Empties the tables and writes: instances MY and MY+1; community 5 assigned to MY, 6 to
	 * MY+1, 7 to none; users 1 to 4, user 3 deleted; user u owns set 10+u and its SIP profile
	 * 100+u, whose AsmCommProfile is in community 5 (101, 103), 6 (102) or 7 (104).
	 */
	public static void reset() throws SQLException {
		sql("TRUNCATE csuser, cscommprofileset, cscommprofile, asmcommprofile, asmusercommunityassign, asminstance, sminfo");
		sql("INSERT INTO asminstance VALUES (?, 10, false), (?, 20, false)", MY, MY + 1);
		sql("INSERT INTO asmusercommunityassign VALUES (1, 5, ?), (2, 6, ?)", MY, MY + 1);
		sql("INSERT INTO csuser VALUES (1, false), (2, false), (3, true), (4, false)");
		sql("INSERT INTO cscommprofileset VALUES (11, 1), (12, 2), (13, 3), (14, 4)");
		sql("INSERT INTO cscommprofile VALUES (101, 11, 'SIP'), (102, 12, 'SIP'), (103, 13, 'SIP'), (104, 14, 'SIP')");
		sql("INSERT INTO asmcommprofile VALUES (101, 5, null), (102, 6, null), (103, 5, null), (104, 7, null)");
	}

	/** A listener: "+id" for an added object, "-id" for a removed one, "~id" for a changed one. */
	public static class Recorder extends DataMgr {
		private final List<String> seen = new ArrayList<String>();

		public DataMgr watch(Class<? extends DataMgr> dataMgrClass) {
			return getDataMgr(dataMgrClass);
		}

		/** What was seen since the last call, sorted. */
		public List<String> take() {
			List<String> taken = new ArrayList<String>(seen);
			seen.clear();
			taken.sort(null);
			return taken;
		}

		public void objectChanged(Object oldObject, Object newObject) {
			seen.add((oldObject == null ? "+" : newObject == null ? "-" : "~") + id(newObject == null ? oldObject : newObject));
		}

		private static long id(Object o) {
			return o instanceof LocalObject ? ((LocalObject) o).getId() : ((CsCommProfile) o).getId();
		}

		public void init() {
		}

		protected Object getMainCollection() {
			return null;
		}

		protected String getMainTable() {
			return "";
		}

		public void updateDAO(DAOTableEvent event) {
		}
	}
}
