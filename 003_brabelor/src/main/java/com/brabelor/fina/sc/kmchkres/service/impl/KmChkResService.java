/*
 * Runs the subject check and merge for a plan. Each flow first loads the plan's parameters through
 * the DAO (port code, function type, checker), then talks to the core system through a
 * CallInterfaceProcessor, then stores results through the DAO. A check sends the mapped subject
 * codes for the date to the core, then inserts what comes back. A merge aggregates locally first,
 * sends that aggregate to the core, and saves the merged results only after the core reports
 * success. Query methods set the inherited menuId before handing DAO rows to fillResultObject.
 */
package com.brabelor.fina.sc.kmchkres.service.impl;

import com.brabelor.corecls.core.CallInterfaceProcessor;
import com.brabelor.fina.sc.kmchkmap.pojo.KMChkMap;
import com.brabelor.fina.sc.kmchkres.dao.KmChkResDao;
import com.brabelor.fina.sc.kmchkres.dao.KmChkResSqlBuilder;
import com.brabelor.fina.sc.kmchkres.pojo.KmQuery;
import com.brabelor.fina.sc.kmchkres.service.IKmChkResService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.exception.ErrorMessageException;
import com.brabelor.framework.api.exception.YssRuntimeException;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.framework.api.util.JsonUtil;
import com.brabelor.framework.db.DbPoolFactory;

import corecls.pojo.CoreClsCallRes;
import corecls.pojo.CoreClsResObj;
import corecls.pojo.KmChkCore;

import dataservice.comm.pojo.Product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kmchk.pojo.KMChk;

import kmchkres.pojo.KmChkRes;

public class KmChkResService extends ServiceBus<KmChkResService> implements IKmChkResService{

	/**
	 * Typed DAO used for all plan-specific queries, built once in the constructor.
	 */
	private KmChkResDao serviceDao=null;
	
	/**
	 * Replaced by a new processor on every check or merge call rather than built once.
	 */
	private CallInterfaceProcessor callInterfaceProcessor = null;
	
	public KmChkResService() throws Exception
	{
		serviceDao = new KmChkResDao(DbPoolFactory.getInstance().getPool(),new KmChkResSqlBuilder()); 
		// The same DAO object is also placed in the inherited dao field.
		dao = serviceDao;
	}
	
	@Override
	public QueryRes chkKM(HashMap<String, String> paraDict) {
		QueryRes queryRes=new QueryRes();
		List<BasePojo> dataList = null;
		try{
			menuId="AccSubjectXRes";
			dataList = doCheck(paraDict);
			//填充结果对象
			fillResultObject(queryRes, dataList, 0, null, menuId);
		}catch(Exception ex){
			// YssRuntimeException is rethrown without logging; any other exception is logged and
			// wrapped in a ServiceException.
			if(ex instanceof YssRuntimeException){
				throw (ServiceException) ex;
			}
			logger.log(ex.getMessage());
			throw new ServiceException(ex);
		}
		return queryRes;
	}

	@Override
	public QueryRes queryByCondition(HashMap<String, Object> paraMap) {
		QueryRes queryRes=new QueryRes();
		List<BasePojo> dataList = null;
		String planCode="", checkDate="";
		if (paraMap.containsKey("C_PLAN_CODE")) {
			planCode = (String) paraMap.get("C_PLAN_CODE");
		}
		if (paraMap.containsKey("D_CHECK")) {
			checkDate = (String) paraMap.get("D_CHECK");
		}
		
		try{
			menuId="AccSubjectXRes";
			//调用DAO根据方案代码查询结果对象集合
			dataList = serviceDao.getKmQuery(planCode,checkDate);
			//填充结果对象
			fillResultObject(queryRes, dataList, 0, null, menuId);
		}catch(Exception ex){
			if(ex instanceof YssRuntimeException){
				throw (ServiceException) ex;
			}
			logger.log(ex.getMessage());
			throw new ServiceException(ex);
		}
		return queryRes;
	}

	public QueryRes queryByConditionMerge(HashMap<String, Object> paraMap) {
		QueryRes queryRes=new QueryRes();
		List<BasePojo> dataList = null;
		String planCode="", checkDate="";
		if (paraMap.containsKey("C_PLAN_CODE")) {
			planCode = (String) paraMap.get("C_PLAN_CODE");
		}
		if (paraMap.containsKey("D_CHECK")) {
			checkDate = (String) paraMap.get("D_CHECK");
		}
		
		// Runs outside the try, so failures while loading the plan escape without being logged or
		// wrapped.
		KMChk kmChk = serviceDao.getParam(planCode);
		String setCode = "";
		setCode = kmChk.getC_PORT_CODE();
		
		try{
			menuId="AccSubjectXMerge";
			//调用DAO根据方案代码查询结果对象集合
			dataList = serviceDao.getKmQueryMerge(planCode, setCode, checkDate);
			//填充结果对象
			fillResultObject(queryRes, dataList, 0, null, menuId);
		}catch(Exception ex){
			if(ex instanceof YssRuntimeException){
				throw (ServiceException) ex;
			}
			logger.log(ex.getMessage());
			throw new ServiceException(ex);
		}
		return queryRes;
	}
	
	/**
	 * Returns the rows stored after the core check, or null when the plan's checker and function
	 * do not select the internal check.
	 */
	public List<BasePojo> doCheck(HashMap<String, String> paraMap) throws Exception {
		String retInfo="SUCCESS";
		
		CoreClsCallRes coreClsCallRes=null;
		List<CoreClsResObj> coreObjList=null;
		CoreClsResObj coreClsResObj=null;
		
		List<BasePojo> dataList = null;
		List<BasePojo> sendPojoList = null;
		List<BasePojo> chkMapList = null;
		
		String planCode = "";				// 调基金科目方案接口时,接口所需
		String setCode = "";
		String funType = "";				// 方案参数
		String checker = "";				// 方案参数
		String checkDate = "";				// 查询对账日期,并发送由核心进行对账
		
		// Plain get is used, so a missing key gives null rather than the empty default.
		planCode = paraMap.get("C_PLAN_CODE");
		checkDate = paraMap.get("D_CHECK");
		
		KMChk kmChk = serviceDao.getParam(planCode);
		
		setCode = kmChk.getC_PORT_CODE();
		funType = kmChk.getC_DV_FUN();
		checker = kmChk.getC_DV_CHECKER();
		
		chkMapList = new ArrayList<BasePojo>();
		
		chkMapList = serviceDao.getMergeDataList(planCode);
		
		// A plan with no mapped subjects stops here, before any core call.
		if(chkMapList == null || chkMapList.isEmpty()){
			throw new ErrorMessageException("所选映射方案没有映射科目!");
		}
		
		// The conversion runs before the branch, so it happens even when no core call follows.
		sendPojoList = this.getChkPojosendBefore(chkMapList, checkDate);
		
		//判断接口功能是对账还是汇总
		if(checker.equals("CHECK_INTERIOR") && funType.equals("FUN_CHECK")){
			
			//调用核心系统对账接口
			
			// 调基金科目方案接口时,参数
			List<BasePojo> pojoList = new ArrayList<BasePojo>();
			// The core interface receives the port code as product code and the check date as
			// begin date.
			Product pro = new Product();
			pro.setC_PD_CODE(setCode);
			pro.setD_BEGIN(checkDate);
			pojoList.add(pro);
			
			try{
				callInterfaceProcessor = new CallInterfaceProcessor();
				
				coreClsCallRes=new CoreClsCallRes();
				coreObjList=new ArrayList<CoreClsResObj>();
				
				// 调核心对账接口
				coreClsResObj= callInterfaceProcessor.exeAccCheckIF(pojoList, sendPojoList);
				
				// The single result is wrapped in a CoreClsCallRes so that a failure can be
				// reported as JSON.
				coreObjList.add(coreClsResObj);
				
				coreClsCallRes.setRes(retInfo);
				coreClsCallRes.setResList(coreObjList);
				
			}catch(Exception ex){
				if(ex instanceof YssRuntimeException){
					throw (ServiceException) ex;
				}
				logger.log(ex.getMessage());
				throw new ServiceException(ex);
			}
			
			// A result type other than callClsSuccess becomes a plain Exception whose message is
			// "CoreClsException_accChk" followed by the JSON with res set to FAIL.
			if(!"callClsSuccess".equals(coreClsResObj.getResType())){
				coreClsCallRes.setRes("FAIL");
				throw new Exception("CoreClsException_accChk"+JsonUtil.toString(coreClsCallRes));
			}
			try {
				//核心返回的对账数据
				List<BasePojo> exDatas = coreClsResObj.getDataList();
				//接口处理结果插表并返回到前台
				dataList = serviceDao.exeKmCheck(exDatas, setCode, planCode, checkDate);
			} catch (Exception ex) {
				String msg = ex.getMessage();
				// ORA-00001 is Oracle's unique-constraint violation. It gets its own message
				// stating that the interface succeeded but local storage hit duplicate data; any
				// other failure gets a message without the duplicate part.
				if (msg != null && msg.indexOf("ORA-00001") != -1) {
					msg = "接口操作成功,本端操作失败,存在重复数据";
				} else {
					msg = "接口操作成功,本端操作失败";
				}
				throw new Exception("OtherException"+msg);
			}
		}
		return dataList;
	}
	
	@Override
	public String mergeKM(HashMap<String, Object> paraDict) throws Exception{

		String retInfo="SUCCESS";
		CoreClsCallRes coreClsCallRes=null;
		List<CoreClsResObj> coreObjList=null;
		CoreClsResObj coreClsResObj=null;
		
		List<BasePojo> kmMergeList = null;
		
		String result="";
		String planCode = "";				// 调基金科目方案接口时,接口所需  planCode
		String setCode = "";
		String funType = "";				// 方案参数
		String checkDate = "";				// 查询对账日期,并发送由核心进行对账
		
		// toString is called directly, so a missing C_PLAN_CODE or D_CHECK key throws
		// NullPointerException.
		planCode = paraDict.get("C_PLAN_CODE").toString();
		checkDate = paraDict.get("D_CHECK").toString();
		
		KMChk kmChk = serviceDao.getParam(planCode);
		
		setCode = kmChk.getC_PORT_CODE();
		funType = kmChk.getC_DV_FUN();
		
		//方案功能为汇总时执行汇总
		if(funType.equals("FUN_MERGE")){
			List<BasePojo> exDatas = new ArrayList<BasePojo>();
			exDatas = serviceDao.getMergeDataList(planCode);
			
			if(exDatas == null || exDatas.isEmpty()){
				throw new Exception("OtherException" + "所选映射方案没有映射科目");
			}
			
			// The local merge must succeed first. If it fails, the thrown message says the
			// interface call is abandoned, and the core is never called.
			try {
				kmMergeList = serviceDao.exeKmMerge(exDatas, 
						setCode, planCode, checkDate);
			} catch (Exception ex) {
				throw new Exception("OtherException" + "本端汇总操作失败,接口放弃执行");
			}
			try{
				
				coreClsCallRes=new CoreClsCallRes();
				coreObjList=new ArrayList<CoreClsResObj>();
				
				callInterfaceProcessor = new CallInterfaceProcessor();
				//调用核心WEB接口
				coreClsResObj= callInterfaceProcessor.exeAccMergeIF(kmMergeList);
				
				coreObjList.add(coreClsResObj);
				
				coreClsCallRes.setRes(retInfo);
				coreClsCallRes.setResList(coreObjList);
				
				// Serialised while res is still SUCCESS, so this string is what a successful call
				// returns.
				result = JsonUtil.toString(coreClsCallRes);
			}catch(Exception ex){
				if(ex instanceof YssRuntimeException){
					throw (ServiceException) ex;
				}
				logger.log(ex.getMessage());
				throw new ServiceException(ex);
			}
			
			// On failure the res field is switched to FAIL and re-serialised into the exception
			// message, prefixed "CoreClsException_accMge".
			if(!"callClsSuccess".equals(coreClsResObj.getResType())){
				retInfo="FAIL";
				coreClsCallRes.setRes(retInfo);
				throw new Exception("CoreClsException_accMge"+JsonUtil.toString(coreClsCallRes));
			}else{
				// 接口调用成功后查询汇总数据并保存对账结果
				List<BasePojo> dataList = serviceDao.getKmMergeToSave(planCode, setCode, checkDate);
				serviceDao.insertKmChkResMerge(dataList, planCode, setCode, checkDate);
			}
		}
		return result;
	}
	
	@Override
	public List<BasePojo> getSumKm(HashMap<String, Object> paraMap) {
		// Removes dataClass from the caller's map itself before the DAO sees it; the result rows
		// are built as KmQuery.
		if(paraMap != null && paraMap.containsKey("dataClass"))
			paraMap.remove("dataClass");
		return serviceDao.getSumKmDao(paraMap,KmQuery.class);
	}
	
	@Override
	public String queryFunType(String planCode) {
		String funType = "";				// 方案参数
		KMChk kmChk = serviceDao.getParam(planCode);
		funType = kmChk.getC_DV_FUN();
		return funType;
	}
	
	public CoreClsResObj getTestCoreClsResObj() {
		// Builds one fixed KmChkRes row with resType callClsSuccess, the value the check and merge
		// flows treat as success.
		CoreClsResObj cc = new CoreClsResObj();
		List<BasePojo> dataList = new ArrayList<BasePojo>();
		KmChkRes k = new KmChkRes();
		k.setD_CHECK("2013-07-04");
		k.setC_KM_CODE_EX("156010140604010004");
		k.setN_MONEY_EX(new BigDecimal(50000));
		k.setN_DEBIT_EX(new BigDecimal(60000));
		k.setN_CREDIT_EX(new BigDecimal(70000));
		dataList.add(k);
		cc.setDataList(dataList);
		cc.setResType("callClsSuccess");
		return cc;
	}
	
	/**
	 * 将映射科目转换为核心对账参数
	 * @param dataList	List<KMChkMap>
	 * @return List<BasePojo>		List<KmChkCore>
	 */
	private List<BasePojo> getChkPojosendBefore(List<BasePojo> dataList, String checkDate){
		
		// Each entry must be a KMChkMap; any other type raises ClassCastException, which is logged
		// and wrapped in a ServiceException.
		List<BasePojo> desList = new ArrayList<BasePojo>();
		
		try {
			for (BasePojo basePojo : dataList) {
				KMChkMap kmChkMap = (KMChkMap) basePojo;
				KmChkCore kmChkCore = new KmChkCore();
				
				kmChkCore.setD_CHECK(checkDate);
				// Only the external subject code and the check date are copied into the core
				// parameter.
				kmChkCore.setC_KM_CODE(kmChkMap.getC_KM_CODE_EX());
				
				desList.add(kmChkCore);
			}
			
			return desList;
		}  catch (Exception ex) {
			if(ex instanceof YssRuntimeException){
				throw (ServiceException) ex;
			}
			logger.log(ex.getMessage());
			throw new ServiceException(ex);
		}		
	}
	
	private List<BasePojo> getMergeKmChkRes(List<BasePojo> dataList, String planCode, String portCode, String checkDate){
		// Edits the given KmChkRes objects in place and returns them in a new list. It stamps each
		// with the plan, the port, map type "OTM", a single-space result and the date.
		List<BasePojo> kmChkResList = new ArrayList<BasePojo>();
		try{
			for (BasePojo basePojo : dataList) {
				KmChkRes kmChkRes = (KmChkRes) basePojo;
				// 设置方案代码; 组合代码; 映射来源; 对账结果; 日期
				kmChkRes.setC_PLAN_CODE(planCode);
				kmChkRes.setC_PORT_CODE(portCode);
				kmChkRes.setC_MAP_TYPE("OTM");
				kmChkRes.setC_DV_RESULT(" ");
				kmChkRes.setD_CHECK(checkDate);
				
				kmChkResList.add(kmChkRes);
			}
		}catch (Exception ex) {
			if(ex instanceof YssRuntimeException){
				throw (ServiceException) ex;
			}
			logger.log(ex.getMessage());
			throw new ServiceException(ex);	
		}
		return kmChkResList;
	}
	
	public String isCheckSucess(HashMap<String, Object> paraMap) {
		// Returns the DAO's answer on whether the port's check results agree for the date. Missing
		// keys default to empty strings, as in queryByCondition.
		String returnStr = "";
		String planCode = "";
		String checkDate = "";
		if (paraMap.containsKey("C_PLAN_CODE")) {
			planCode = (String) paraMap.get("C_PLAN_CODE");
		}
		if (paraMap.containsKey("D_CHECK")) {
			checkDate = (String) paraMap.get("D_CHECK");
		}
		
		// The port code comes from the plan, so an unknown plan fails here, outside the try.
		KMChk kmChk = serviceDao.getParam(planCode);
		String portCode = "";
		portCode = kmChk.getC_PORT_CODE();
		
		try{
			menuId="AccSubjectXMerge";
			//检查组合在对账日期的对账结果是否一致
			returnStr = serviceDao.isCheckSucess(portCode, checkDate);
		}catch(Exception ex){
			if(ex instanceof YssRuntimeException){
				throw (ServiceException) ex;
			}
			logger.log(ex.getMessage());
			// Unlike the other handlers, this wraps the cause with a message saying an exception
			// occurred while checking whether the check results agree.
			throw new ServiceException("检查对账是否一致时出现异常！", ex);
		}
		return returnStr;
	}
}
