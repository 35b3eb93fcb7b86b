package com.brabelor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A fresh platform database (shipped schema) per test, and plain SQL on it or on another H2 database. */
public final class TestDb {
	private static int n;

	private TestDb() {
	}

	public static synchronized void fresh() {
		System.setProperty("db.url", "jdbc:h2:mem:s" + (++n) + "_" + System.nanoTime()
				+ ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/brabelor-h2.sql'");
	}

	public static void run(String... sqls) throws SQLException {
		runOn(System.getProperty("db.url"), sqls);
	}

	/** Plain SQL on another H2 database (e.g. an old system behind a DbLink). */
	public static void runOn(String url, String... sqls) throws SQLException {
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	/** The first column of the first row, null without rows. */
	public static String one(String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(System.getProperty("db.url"), "sa", "");
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
