/*
 * Serves combination-to-organisation-business link records through one ZzywglDao on the shared
 * connection pool. Paged queries resolve the row class from the dataClass parameter and only reach
 * the database when at least one of the two codes is given. Deletes by either code go straight to
 * the DAO, and getInsertList screens a batch against stored keys.
 */
package com.brabelor.elecreco.oraclezz.zzywgl.service.impl;

import com.brabelor.elecreco.oraclezz.zzywgl.dao.ZzywglDao;
import com.brabelor.elecreco.oraclezz.zzywgl.dao.ZzywglSqlBuilder;
import com.brabelor.elecreco.oraclezz.zzywgl.pojo.Zzywgl;
import com.brabelor.elecreco.oraclezz.zzywgl.service.IZzywglService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.common.co.PageInation;
import com.brabelor.framework.api.context.AppContext;
import com.brabelor.framework.api.exception.YssRuntimeException;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.mvc.pojo.PojoLoader;
import com.brabelor.mvc.pojo.sysinit.ListHeadDtl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Description: 组织与业务关联
 */
public class ZzywglService extends ServiceBus<ZzywglService> implements IZzywglService {
	/**
	 * Same DAO instance as the inherited dao field, kept with its own type so the DAO-specific
	 * queries and deletes below can be called.
	 */
	private ZzywglDao serviceDao = null;
	
	public ZzywglService() throws Exception {
		super();
		//数据库连接池配置，每一个业务的配置一个
	 	serviceDao = new ZzywglDao(DbPoolFactory.getInstance().getPool(),new ZzywglSqlBuilder());
	 	dao = serviceDao;
	}
	
	
	@Override
	public QueryRes queryByCondition(HashMap<String, Object> paraMap, PageInation page) {
		QueryRes queryRes = new QueryRes();
		String classString = "";
		PageInation inparam = page;
		Class clazz;
		List<BasePojo> dataList = null;
		int recCount = 0;
		
		try {
			classString =String.valueOf(paraMap.get("dataClass"));
			clazz = PojoLoader.getPojoClassById(classString, bundleContext);
			// With neither code present the search is skipped and recCount stays 0, giving an
			// empty page.
			if(paraMap.get("C_DVA_ITEM_CODE")==null && paraMap.get("C_PORT_CODE")==null){
				dataList = new ArrayList();
			}else{
				dataList = serviceDao.queryByConditionPage(paraMap, page, clazz);
				recCount = queryCount(paraMap);
			}
			
			ListHeadDtl listHeadInfo = null;
			listHeadInfo = (ListHeadDtl) AppContext.getInstance().getListHeadMap(menuId);
			listHeadInfo.getHeadKeyList();
			
			// inparam is the caller's page object, so this also changes the caller's page count.
			if (recCount == 0)
				inparam.setPageCount(0);
			fillResultObject(queryRes, dataList, recCount, inparam, menuId);
			
			return queryRes;
		} catch (Exception ex) {
			// YssRuntimeException instances are rethrown as they are; any other exception is
			// logged and wrapped in ServiceException.
			if (ex instanceof YssRuntimeException)
				throw (ServiceException) ex;
			else {
				logger.log(ex.getMessage());
				throw new ServiceException(ex);
			}
		}
	}
	
	/**
	 * Keeps only records whose item code and port code pair is not yet stored, with one
	 * primary-key lookup each; for example, three records of which one is already stored give a
	 * list of two. Each element must be a Zzywgl.
	 */
	private List<BasePojo> getInsertList(List<BasePojo> pojoList){
		List<BasePojo> insertDataList = new ArrayList();
		
		for(int i=0;i<pojoList.size();i++){
			HashMap<String,Object> paraMap = new HashMap();
			Zzywgl zzywgl = (Zzywgl) pojoList.get(i);
			
			paraMap.put("C_DVA_ITEM_CODE", zzywgl.getC_DVA_ITEM_CODE());
			paraMap.put("C_PORT_CODE", zzywgl.getC_PORT_CODE());
			
			boolean isExit = serviceDao.queryByPrimaryKey(paraMap);
			if(!isExit)insertDataList.add(zzywgl);
		}
		return insertDataList;
	}


	public boolean deleteByDvaItemCode(String c_dva_item) {
		return serviceDao.deleteByDvaItemCode(c_dva_item);
	}


	public boolean deleteByPortCode(String c_port_code) {
		return serviceDao.deleteByPortCode(c_port_code);
	}

	

}
