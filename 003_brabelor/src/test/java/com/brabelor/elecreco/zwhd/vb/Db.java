package com.brabelor.elecreco.zwhd.vb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A fresh platform database (shipped schema) per test, and plain SQL on it or on another H2 database. */
final class Db {
	private static int n;

	private Db() {
	}

	static synchronized void freshPlatform() {
		System.setProperty("db.url", "jdbc:h2:mem:vb" + (++n) + "_" + System.nanoTime()
				+ ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/brabelor-h2.sql'");
	}

	static void run(String url, String... sqls) throws SQLException {
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	static void platform(String... sqls) throws SQLException {
		run(System.getProperty("db.url"), sqls);
	}

	static String one(String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(System.getProperty("db.url"), "sa", "");
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
