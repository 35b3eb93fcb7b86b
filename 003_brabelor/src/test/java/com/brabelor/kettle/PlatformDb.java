package com.brabelor.kettle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Points the platform's pool at a fresh in-memory H2 database holding the shipped schema. */
final class PlatformDb {
	private static int n;

	private PlatformDb() {
	}

	static synchronized String fresh() {
		String url = "jdbc:h2:mem:t" + (++n) + System.nanoTime()
				+ ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/brabelor-h2.sql'";
		System.setProperty("db.url", url);
		return url;
	}

	static int count(String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(System.getProperty("db.url"), "sa", "");
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
