/*
 * Serves account-code mapping records through one KMChkMapDao, which the constructor also installs
 * as the inherited dao. The three query methods resolve a pojo class from the "dataClass" entry,
 * run the matching DAO query, and wrap the rows in a QueryRes with the AccSubjectX_MAP header and
 * menu id. Saving, through insert or updateById, first deletes the rows sharing the first
 * element's plan and external code, then inserts the batch with a fresh order and the type OTM.
 * Delete, audit and unaudit go to the DAO by primary key, with single-pojo overloads that wrap the
 * argument in a list.
 */
package com.brabelor.fina.sc.kmchkmap.service.impl;

import com.brabelor.fina.sc.kmchkmap.dao.KMChkMapDao;
import com.brabelor.fina.sc.kmchkmap.dao.KMChkMapSqlBuilder;
import com.brabelor.fina.sc.kmchkmap.pojo.KMChkMap;
import com.brabelor.fina.sc.kmchkmap.service.IKMChkMapService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.common.co.PageInation;
import com.brabelor.framework.api.exception.ErrorMessageException;
import com.brabelor.framework.api.exception.YssRuntimeException;
import com.brabelor.framework.api.mvc.MvcConstant;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.mvc.pojo.PojoLoader;
import com.brabelor.mvc.pojo.sysinit.HeadKey;
import com.brabelor.mvc.returninfo.ReturnInfoGenerator;
import com.brabelor.mvc.service.ServiceAssistance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KMChkMapService extends ServiceBus<KMChkMapService> implements IKMChkMapService {

	/**
	 * Typed reference to the same object held in the inherited dao field, so mapping-specific
	 * calls such as getCurrentMaxMapOrder need no cast.
	 */
	private KMChkMapDao serviceDao = null;
	
	/**
	 * The pool comes from the DbPoolFactory singleton, and any failure while building the DAO
	 * propagates as the checked Exception.
	 */
	public KMChkMapService() throws Exception {
		super();
		
		serviceDao = new KMChkMapDao(DbPoolFactory.getInstance().getPool(), new KMChkMapSqlBuilder());
		this.dao = serviceDao;
	}
	
	 /****
     * 按条件和分页获取信息
     */
	@Override
	public QueryRes queryByCondition(HashMap<String, Object> paraMap, PageInation page)
	{
		// A null page falls back to the inherited default paging, so callers may omit it.
		if(page == null)
		{
			page = getDefaultPageInation();
		}
		QueryRes queryRes = new QueryRes();
		String classString = "";
		List<BasePojo> dataList = null;
		try 
		{
			// String.valueOf turns a missing dataClass entry into the text "null" rather than a
			// null reference, and that text is looked up like any other id.
			classString = String.valueOf(paraMap.get("dataClass"));
			
			// The class the DAO maps rows into is chosen by this id through the bundle context,
			// not fixed to KMChkMap.
			Class<?> clazz = PojoLoader.getPojoClassById(classString,bundleContext);
			
			dataList = serviceDao.queryByConditionPage(paraMap,page,clazz);
			
			//转化排序后封装成集合对象
			List<HeadKey> headKeyList = ServiceAssistance.getListHead("AccSubjectX_MAP");
			//构造响应对象
			queryRes.setDataList(dataList);
			queryRes.setHeadKeyList(headKeyList);
			queryRes.setPage(page);
			setShowConvertAssemble(queryRes);
			queryRes.setOperRes("Success");
			queryRes.setMenuId("AccSubjectX_MAP");   
			return queryRes;	
		} 
		catch (Exception ex) 
		{
			if (ex instanceof YssRuntimeException)
			{
				throw (ServiceException)ex;
			}
			else
			{
				// Any other exception is logged by its message only and rethrown wrapped in a
				// ServiceException.
				logger.log(ex.getMessage());
				throw new ServiceException(ex);
			}
		}	
	}
	
	 /***
     * 按条件查询所有信息
     */
	@Override
	public QueryRes queryByCondition(HashMap<String, Object> paraMap)
	{
		// Same flow as the paged overload but without a page, so every matching row is returned
		// and no page is set on the response.
		QueryRes queryRes = new QueryRes();
		String classString = "";
		List<BasePojo> dataList = null;
		try 
		{
			classString = String.valueOf(paraMap.get("dataClass"));
			Class<?> clazz = PojoLoader.getPojoClassById(classString,bundleContext);

			dataList = serviceDao.queryByCondition(paraMap,clazz);
			//转化排序后封装成集合对象
			List<HeadKey> headKeyList = ServiceAssistance.getListHead("AccSubjectX_MAP");
			//构造响应对象
			queryRes.setDataList(dataList);
			queryRes.setHeadKeyList(headKeyList);
			setShowConvertAssemble(queryRes);
			queryRes.setOperRes("Success");
			queryRes.setMenuId("AccSubjectX_MAP");
			return queryRes;	
		} 
		catch (Exception ex) 
		{
			if (ex instanceof YssRuntimeException){
				throw (ServiceException)ex;
			}
			else
			{
				logger.log(ex.getMessage());
				throw new ServiceException(ex);
			}
		}	
	}
	
	 /***
     * 按自定义条件查询信息
     */
	@Override
	public QueryRes queryByMyCondition(HashMap<String, Object> paraMap)
	{
		// Same response shape again, but the rows come from the DAO's queryByMyCondition.
		QueryRes queryRes = new QueryRes();
		String classString = "";
		List<BasePojo> dataList = null;
		try 
		{
			classString = String.valueOf(paraMap.get("dataClass"));
			Class<?> clazz = PojoLoader.getPojoClassById(classString,bundleContext);

			dataList = serviceDao.queryByMyCondition(paraMap,clazz);
			//转化排序后封装成集合对象
			List<HeadKey> headKeyList = ServiceAssistance.getListHead("AccSubjectX_MAP");
			//构造响应对象
			queryRes.setDataList(dataList);
			queryRes.setHeadKeyList(headKeyList);
			setShowConvertAssemble(queryRes);
			queryRes.setOperRes("Success");
			queryRes.setMenuId("AccSubjectX_MAP");
			return queryRes;	
		} 
		catch (Exception ex) 
		{
			if (ex instanceof YssRuntimeException){
				throw (ServiceException)ex;
			}
			else
			{
				logger.log(ex.getMessage());
				throw new ServiceException(ex);
			}
		}
	}
	
	/**
	 * An update is a full replace through insert, and only the message code changes: any
	 * INF-000001 in the returned text becomes INF-000006, while an empty batch still returns "".
	 */
	public String updateById(List<BasePojo> pojoList){
		return insert(pojoList).replace("INF-000001", "INF-000006");
	}
	

	@Override
	public String insert(List<BasePojo> pojoList){
		// Null or empty input returns "" without touching the database. The delete runs first so
		// the new rows replace the mapping for that plan and external code instead of adding to
		// it.
		if(pojoList!=null&&pojoList.size()>0){
			deleteByCondition(pojoList);
			return insertPojoList(pojoList);
		}else{
			return "";
		}
	}
	
	/**
	 * Keys come from the first element only, so a batch is assumed to share one plan and external
	 * code. Any failure, including a ClassCastException on a non-KMChkMap, is logged and rethrown,
	 * so the insert does not run.
	 */
	private void deleteByCondition(List<BasePojo> pojoList){//先删除一遍 
		try{
			if(pojoList!=null&&pojoList.size()>0){//删除科目对照
				KMChkMap delKmChkMap = (KMChkMap) pojoList.get(0);
				HashMap<String,Object> paraMap=new HashMap<String,Object>();
				paraMap.put("C_PLAN_CODE", delKmChkMap.getC_PLAN_CODE());//方案代码
				paraMap.put("C_KM_CODE_EX", delKmChkMap.getC_KM_CODE_EX());//外核代码
				serviceDao.deleteByCondition(paraMap);
			}
	   }catch(Exception e){
			logger.log(e.getMessage());
			throw new ServiceException(e);
	   }
	}
	
	/**
	 * Reads the highest order for the first element's plan once, before the loop, and writes that
	 * value plus one into the rows, so a current maximum of 5 gives 6. The mapping type is
	 * overwritten with OTM.
	 */
	private String insertPojoList(List<BasePojo> pojoList){//按当前最大顺序号新增
		List<BasePojo> fillList = null;
		if(pojoList!=null&&pojoList.size()>0){
			fillList = new ArrayList<BasePojo>();
			BigDecimal n_MAP_ORDER = BigDecimal.ONE;
			n_MAP_ORDER=serviceDao.getCurrentMaxMapOrder(((KMChkMap) pojoList.get(0)).getC_PLAN_CODE());
			for(BasePojo t : pojoList){ 
				KMChkMap kmChkMap=(KMChkMap)t;
			    kmChkMap.setN_MAP_ORDER(n_MAP_ORDER.add(BigDecimal.ONE));
			    kmChkMap.setC_MAP_TYPE("OTM");
			    fillList.add(kmChkMap);
		    }
			pojoList=null;
		}
		// The rows are the caller's own objects changed in place, so the caller sees the new order
		// and type after the call.
		return super.insert(fillList);
	}
	
	
	/**
	 * Deletes by primary key through the DAO and returns the delete-success text for the inherited
	 * menuId. Non-framework failures are logged and rethrown as an ErrorMessageException carrying
	 * the delete error text.
	 */
	public String deleteById(List<BasePojo> pojoList)
	{
		String retInfo = "";
		try 
		{
			serviceDao.deleteByPK(pojoList);
			retInfo = ReturnInfoGenerator.getDeleteOKStr(menuId);
			return retInfo;
		}
		catch(Exception ex)
		{
			if (ex instanceof YssRuntimeException)
			{
				throw (ServiceException)ex;
			}
			else
			{
				logger.log(ex.getMessage());
				throw new ErrorMessageException(ex,ReturnInfoGenerator.getOperErrMsg(MvcConstant._CodeDelErr,menuId));
			}
		}
	}
	
	/**
	 * Sets the audit state by primary key and returns the success text built from the audit codes.
	 */
	public String auditById(List<BasePojo> pojoList)
	{
		String retInfo = "";
		try 
		{
			serviceDao.auditByPK(pojoList);
			retInfo = ReturnInfoGenerator.getOperOKStr(MvcConstant._CodeCheckOK,MvcConstant._OPER_AUDIT,menuId);
			return retInfo;
		}
		catch(Exception ex)
		{
			if (ex instanceof YssRuntimeException)
			{
				throw (ServiceException)ex;
			}
			else
			{
				logger.log(ex.getMessage());
				throw new ErrorMessageException(ex,ReturnInfoGenerator.getOperErrMsg(MvcConstant._CodeDelErr,menuId));
			}
		}
	}
	
	/**
	 * Mirrors auditById, but clears the audit state and reports with the unaudit codes.
	 */
	public String unAuditById(List<BasePojo> pojoList)
	{
		String retInfo = "";
		try 
		{
			serviceDao.unAuditByPK(pojoList);
			retInfo = ReturnInfoGenerator.getOperOKStr(MvcConstant._CodeUnCheckOK,MvcConstant._OPER_UNAUDIT,menuId);
			return retInfo;
		}
		catch(Exception ex)
		{
			if (ex instanceof YssRuntimeException)
			{
				throw (ServiceException)ex;
			}
			else
			{
				logger.log(ex.getMessage());
				throw new ErrorMessageException(ex,ReturnInfoGenerator.getOperErrMsg(MvcConstant._CodeDelErr,menuId));
			}
		}
	}
	
	/**
	 * A null pojo gives an empty list, which is still passed on to the list overload and its DAO
	 * call.
	 */
	public String auditById(BasePojo pojo)
	{
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		if(pojo != null)
		{
			pojoList.add(pojo);
		}
		return auditById(pojoList);
	}
	
	public String unAuditById(BasePojo pojo)
	{
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		if(pojo != null)
		{
			pojoList.add(pojo);
		}
		return unAuditById(pojoList);
	}
	
	public String deleteById(BasePojo pojo)
	{
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		if(pojo != null)
		{
			pojoList.add(pojo);
		}
		return deleteById(pojoList);
	}
}
