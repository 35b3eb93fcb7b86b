/*
 * Confirms a check result for one plan code and check date and reports "SUCCESS" or "FAIL".
 * kmChkConfirm checks the parameters, calls delBeforeCheckResult, reads summed rows with
 * getSumKmDao, picks one row and inserts one affirm record built from it by buildKmChkAffirmPojo.
 * The constructor builds both DAOs on the same pool before any call can use them.
 */
package com.brabelor.fina.sc.kmchkaffirm.service.impl;

import com.brabelor.fina.sc.kmchkaffirm.dao.KmChkAffirmDao;
import com.brabelor.fina.sc.kmchkaffirm.dao.KmChkAffirmSqlBuilder;
import com.brabelor.fina.sc.kmchkres.dao.KmChkResDao;
import com.brabelor.fina.sc.kmchkres.dao.KmChkResSqlBuilder;
import com.brabelor.fina.sc.kmchkres.pojo.KmQuery;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.context.ContextFactory;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.framework.util.DateUtil;

import java.util.HashMap;
import java.util.List;

import kmchkaffirm.pojo.KmChkAffirm;
import kmchkaffirm.service.IKmChkAffirmService;

/**
 * <p>
 * Comments：科目核对校验结果审核类
 * </p>
 */
public class KmChkAffirmService extends ServiceBus<KmChkAffirmService> implements IKmChkAffirmService{

	private KmChkAffirmDao serviceDao = null;
	private KmChkResDao kmChkResDao = null;
	
	public KmChkAffirmService() throws Exception{
		serviceDao = new KmChkAffirmDao(DbPoolFactory.getInstance().getPool(),
				new KmChkAffirmSqlBuilder());
		
		kmChkResDao = new KmChkResDao(DbPoolFactory.getInstance().getPool(),
				new KmChkResSqlBuilder());
		// The inherited dao field and serviceDao hold one and the same instance.
		dao = serviceDao;
	}
	
	/**
	 * Copies the result, plan code and check date (stored as the affirm date) from the row, then
	 * stamps the current user, the current time as "yyyyMMdd HH:mm:ss" and audit state 0.
	 */
	public KmChkAffirm buildKmChkAffirmPojo(KmQuery kmQuery) {
		KmChkAffirm pojo = new KmChkAffirm();
		pojo.setC_DV_RESULT(kmQuery.getC_DV_RESULT());
		pojo.setC_PLAN_CODE(kmQuery.getC_PLAN_CODE());
		pojo.setD_AFFIRM(kmQuery.getD_CHECK());
		pojo.setModifier(ContextFactory.getContext().getUserCode());
		pojo.setModifyDate(DateUtil.getNow("yyyyMMdd HH:mm:ss"));
		pojo.setAuditState(0);
		return pojo;
	}

	@Override
	public String kmChkConfirm(HashMap<String, Object> paraMap) {
		String resInfo = "SUCCESS";
		String planCode = "";
		String dCheck = "";
		HashMap<String, Object>  paraMapQuery = null;
		List<BasePojo> dataList = null;
		KmQuery kmQuery = null;
		KmChkAffirm kmChkAffirm=null;
		// A null map, a missing key or a value that is blank after trim skips all database work,
		// and the method still returns "SUCCESS".
		if (paraMap != null && paraMap.containsKey("C_PLAN_CODE") && paraMap.containsKey("D_CHECK")) {
			planCode = paraMap.get("C_PLAN_CODE").toString();
			dCheck = paraMap.get("D_CHECK").toString();
			if(planCode.trim().length() != 0 && dCheck.trim().length() != 0){
				paraMapQuery = new HashMap<String, Object>();
				paraMapQuery.put("C_PLAN_CODE", planCode);
				paraMapQuery.put("D_CHECK", dCheck);
				try {
					
					// The delete runs before the sum query, and an exception from the delete, the
					// query or the insert ends the same try block and gives "FAIL".
					kmChkResDao.delBeforeCheckResult(planCode, dCheck);
					dataList = kmChkResDao.getSumKmDao(paraMapQuery,KmQuery.class);
					if(dataList != null && !dataList.isEmpty()){
						// 存在差异的结果优先，否则取最后一条
						for(BasePojo base : dataList){
							kmQuery = (KmQuery)base;
							if("differ".equals(kmQuery.getC_DV_RESULT())){
								kmChkAffirm = buildKmChkAffirmPojo(kmQuery);
								break;
							}
							
							kmChkAffirm = buildKmChkAffirmPojo(kmQuery);
							
						}
						// At most one record is inserted per call, and only when the query
						// returned rows.
						serviceDao.insert(kmChkAffirm);
					}
				} catch (Exception e) {
					// The exception is dropped here; callers see only the "FAIL" string.
					resInfo = "FAIL";
				}
				
				
			}
		}
		
		return resInfo;
	}

	

}
