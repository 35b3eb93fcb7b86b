// Stand-in for the platform's database-link service contract (com.brabelor.platform).
package com.brabelor.platform.support.dataservice.service;

import com.brabelor.framework.api.common.co.DbLink;

import java.util.List;

public interface IDbLinkDataService {
	DbLink getLinkByDBMark(String dbMark);

	List<DbLink> getLinksLikeDBMark(String dbMark);
}
