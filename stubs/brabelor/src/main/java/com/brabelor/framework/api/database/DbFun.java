// Stand-in for the platform's JDBC closing helpers (com.brabelor.framework).
package com.brabelor.framework.api.database;

import java.sql.ResultSet;
import java.sql.Statement;

public class DbFun {
	public static void closeResultSetFinal(ResultSet... rss) {
		for (ResultSet rs : rss) {
			if (rs != null) {
				try { rs.close(); } catch (Exception e) { /* already closed */ }
			}
		}
	}

	public static void closeStatementFinal(Statement... sts) {
		for (Statement st : sts) {
			if (st != null) {
				try { st.close(); } catch (Exception e) { /* already closed */ }
			}
		}
	}
}
