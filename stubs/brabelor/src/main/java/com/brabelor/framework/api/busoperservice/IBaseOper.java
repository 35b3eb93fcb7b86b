// Stand-in for the platform's batch-operation contract (com.brabelor.framework).
package com.brabelor.framework.api.busoperservice;

import com.brabelor.framework.api.service.ServiceException;

import java.util.HashMap;

public interface IBaseOper {
	void init(Object... args) throws ServiceException;

	String doBusOper(HashMap<String, Object> hmData) throws ServiceException;

	String getMenuId();

	void setMenuId(String menuId);
}
