// Stand-in for the platform's connection pool (com.brabelor.framework): hands out JDBC
// connections for one configured database (no pooling).
package com.brabelor.framework.api.database;

import com.brabelor.framework.api.exception.DataAccessException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DbPool {
	private final String url;
	private final String user;
	private final String password;

	public DbPool(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public Connection getConnection() {
		try {
			return DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			throw new DataAccessException("获取数据库连接失败: " + url, e);
		}
	}
}
