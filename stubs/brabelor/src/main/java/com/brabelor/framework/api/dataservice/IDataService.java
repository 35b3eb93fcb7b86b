// Stand-in for the platform's data-source service contract (com.brabelor.framework).
package com.brabelor.framework.api.dataservice;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.api.servlet.pojo.QueryRes;

import java.util.List;

public interface IDataService {
	<K extends BasePojo> K getDataByCode(String code) throws ServiceException;

	<K extends BasePojo> List<K> getDataList() throws ServiceException;

	QueryRes getDataListRes() throws ServiceException;

	String getMenuId();

	void setMenuId(String menuId);
}
