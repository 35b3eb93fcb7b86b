/*
 * Exposes Kettle groups as a data service. getDataList returns the checked groups read through
 * KettleGroupAdmin. Lookup by code and the QueryRes form return null. The menu id is only stored
 * and returned.
 */
package com.brabelor.kettle.kettlegroup.service.impl;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.kettle.kettlegroup.admin.KettleGroupAdmin;
import com.brabelor.kettle.kettlegroup.service.IKettleGroupDataService;

import java.util.List;

public class KettleGroupDataService implements IKettleGroupDataService{
	private KettleGroupAdmin admin=null;
	
	/**
	 * Each instance builds its own admin, and with it its own DAO.
	 */
	public KettleGroupDataService(){
		admin=new KettleGroupAdmin();
	}
	
	public <K extends BasePojo> K getDataByCode(String code)
			throws ServiceException {
		return null;
	}

	public <K extends BasePojo> List<K> getDataList() throws ServiceException {
		return admin.queryCheckedGroup();	
	}

	public QueryRes getDataListRes() throws ServiceException {
		return null;
	}

	private String menuId = "";

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId=menuId;
		
	}

	
}
