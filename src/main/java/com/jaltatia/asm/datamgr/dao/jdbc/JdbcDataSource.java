package com.jaltatia.asm.datamgr.dao.jdbc;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs the DataMgrs' queries on the SM database over JDBC, one connection per query. The
 * connection comes from the environment: ASM_DB_URL, ASM_DB_USER and ASM_DB_PASSWORD.
 */
public class JdbcDataSource {
	private static final Logger log = AsmLogger.getLogger(JdbcDataSource.class);

	public static final String ASM_DB_URL_VARNAME = "ASM_DB_URL";
	public static final String ASM_DB_USER_VARNAME = "ASM_DB_USER";
	public static final String ASM_DB_PASSWORD_VARNAME = "ASM_DB_PASSWORD";

	private static final String url = getEnv(ASM_DB_URL_VARNAME, "jdbc:postgresql://127.0.0.1:5432/asm");
	private static final String user = getEnv(ASM_DB_USER_VARNAME, "asm");
	private static final String password = getEnv(ASM_DB_PASSWORD_VARNAME, null);

	private static String getEnv(String name, String dfltValue) {
		String value = System.getenv(name);
		return value == null ? dfltValue : value;
	}

	/**
	 * Runs sql with params bound in order and returns what mapper makes of the rows.
	 * @throws DMException when the database can't be reached or the query fails
	 */
	public Object executeQuery(String sql, Object[] params, ResultSetMapper mapper) throws DMException {
		final String fcn_name = "executeQuery";
		if (log.isFinestEnabled())
			log.finest(fcn_name + ": " + sql);
		try (Connection conn = DriverManager.getConnection(url, user, password);
				PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return mapper.mapResults(rs);
			}
		} catch (SQLException e) {
			throw new DMException(fcn_name + ": query failed: " + sql, e);
		}
	}
}
