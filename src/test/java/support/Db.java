/*
 * Gives tests plain SQL through the server's own DatabaseManager. Each helper borrows a connection
 * and returns it in a finally block, so a failing statement still hands it back. string, poll and
 * number all build on strings and read only the first column of the first row.
 */
package support;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The test database: sql/schema.sql loaded afresh, and plain statements against it.
 */
public class Db {

	/** Loads the schema and drops the period tables of earlier runs. */
	public static void reset() throws Exception {
		DatabaseManager.getInstance().executeFile("sql/schema.sql");
		// In the LIKE pattern, the escaped underscore is literal, so this matches names starting
		// with vb that contain an underscore; a bare _ would match any character.
		for (String table : strings("select table_name from information_schema.tables where table_schema = database() and table_name like 'vb%\\_%'")) {
			exec("drop table " + table);
		}
	}

	public static void exec(String... statements) throws Exception {
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (Statement st = cn.createStatement()) {
			for (String sql : statements) {
				// Statements run in order on one Statement; the first failure throws and skips the
				// rest.
				st.execute(sql);
			}
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public static List<String> strings(String sql) throws Exception {
		List<String> result = new ArrayList<String>();
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
		return result;
	}

	public static String string(String sql) throws Exception {
		List<String> rows = strings(sql);
		// An empty result gives null rather than an exception.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The first value of the query once it has one, for rows written by a background thread. */
	public static String poll(String sql) throws Exception {
		// Up to 100 tries 100 ms apart, about 10 seconds; an SQL error such as a missing table
		// counts as no value yet, and null is returned if time runs out.
		for (int i = 0; i < 100; i++) {
			try {
				String value = string(sql);
				if (value != null) {
					return value;
				}
			} catch (java.sql.SQLException tableNotYetMade) {
			}
			Thread.sleep(100);
		}
		return null;
	}

	public static double number(String sql) throws Exception {
		// A query with no row passes null to parseDouble, which throws.
		return Double.parseDouble(string(sql));
	}
}
