// Stand-in for the platform's pool factory (com.brabelor.framework): the pool of the platform
// database named by the settings db.url, db.user, db.password (brabelor.properties).
package com.brabelor.framework.db;

import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.settings.PlatformSettings;

public class DbPoolFactory {
	private static final DbPoolFactory INSTANCE = new DbPoolFactory();
	private DbPool pool;

	public static DbPoolFactory getInstance() {
		return INSTANCE;
	}

	public synchronized DbPool getPool() {
		String url = PlatformSettings.get("db.url");
		if (url == null) {
			throw new DataAccessException("db.url is not configured");
		}
		if (pool == null || !url.equals(pool.getUrl())) {
			pool = new DbPool(url, PlatformSettings.get("db.user", ""), PlatformSettings.get("db.password", ""));
		}
		return pool;
	}
}
