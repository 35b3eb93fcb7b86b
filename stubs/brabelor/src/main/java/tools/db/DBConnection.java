// Stand-in for the platform's link connector (tools.db): opens a JDBC connection for a DbLink.
// The URL comes from the setting dbconnection.url.<C_DB_TYPE> with {ip} {port} {db} filled in.
package tools.db;

import com.brabelor.framework.api.common.co.DbLink;
import com.brabelor.framework.api.database.DbFun;
import com.brabelor.framework.settings.PlatformSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBConnection {
	private static final DBConnection INSTANCE = new DBConnection();

	public static DBConnection getInstance() {
		return INSTANCE;
	}

	public Connection getConnection(DbLink link) throws SQLException {
		String type = link.getC_DB_TYPE() == null ? "" : link.getC_DB_TYPE().toUpperCase();
		String template = PlatformSettings.get("dbconnection.url." + type);
		if (template == null) {
			throw new SQLException("no URL for database type " + type);
		}
		String url = template.replace("{ip}", String.valueOf(link.getC_IP()))
				.replace("{port}", String.valueOf(link.getC_PORT())).replace("{db}", String.valueOf(link.getC_DB_NAME()));
		return DriverManager.getConnection(url, link.getC_USER(), link.getC_PWD());
	}

	public static void closeResultSet(ResultSet rs) {
		DbFun.closeResultSetFinal(rs);
	}

	public static void closeStatement(Statement st) {
		DbFun.closeStatementFinal(st);
	}

	public static void closeConn(Connection conn) {
		if (conn != null) {
			try { conn.close(); } catch (SQLException e) { /* already closed */ }
		}
	}
}
