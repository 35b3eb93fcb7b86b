// Stand-in for the platform's database-link service (com.brabelor.platform): links come from the
// settings dblink.<mark>.type|ip|port|db|user|pwd (brabelor.properties / system properties) and the
// list dblink.marks (comma-separated).
package com.brabelor.platform.support.dataservice.service;

import com.brabelor.framework.api.common.co.DbLink;
import com.brabelor.framework.settings.PlatformSettings;

import java.util.ArrayList;
import java.util.List;

public class DbLinkDataService implements IDbLinkDataService {
	public DbLink getLinkByDBMark(String dbMark) {
		if (PlatformSettings.get("dblink." + dbMark + ".type") == null) {
			return null;
		}
		DbLink link = new DbLink();
		link.setC_DB_MARK(dbMark);
		link.setC_DB_TYPE(PlatformSettings.get("dblink." + dbMark + ".type"));
		link.setC_IP(PlatformSettings.get("dblink." + dbMark + ".ip", ""));
		link.setC_PORT(PlatformSettings.get("dblink." + dbMark + ".port", ""));
		link.setC_DB_NAME(PlatformSettings.get("dblink." + dbMark + ".db", ""));
		link.setC_USER(PlatformSettings.get("dblink." + dbMark + ".user", ""));
		link.setC_PWD(PlatformSettings.get("dblink." + dbMark + ".pwd", ""));
		return link;
	}

	/** Links whose mark contains the given text (SQL "like '%mark%'"). */
	public List<DbLink> getLinksLikeDBMark(String dbMark) {
		List<DbLink> list = new ArrayList<DbLink>();
		for (String mark : PlatformSettings.get("dblink.marks", "").split(",")) {
			mark = mark.trim();
			if (!mark.isEmpty() && mark.contains(dbMark)) {
				DbLink link = getLinkByDBMark(mark);
				if (link != null) {
					list.add(link);
				}
			}
		}
		return list;
	}
}
