/*
 * Plan service that installs a KmxPlanDao as its dao and sends deleteById through
 * KmxPlanDao.deletePlanById. As a result, deleting plans also removes the KMX records coded to
 * them, in the same transaction.
 */
package com.brabelor.fina.sc.kmxplan.service.impl;

import com.brabelor.fina.sc.kmxplan.dao.KmxPlanDao;
import com.brabelor.fina.sc.kmxplan.dao.KmxPlanSqlBuilder;
import com.brabelor.fina.sc.kmxplan.service.IKmxPlanService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.exception.ErrorMessageException;
import com.brabelor.framework.api.mvc.MvcConstant;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.mvc.returninfo.ReturnInfoGenerator;

import java.util.List;

public class KmxPlanService extends ServiceBus<KmxPlanService> implements IKmxPlanService {
	private KmxPlanDao serviceDao = null;

	public KmxPlanService() throws Exception {
		serviceDao = new KmxPlanDao(DbPoolFactory.getInstance().getPool(), new KmxPlanSqlBuilder());
		this.dao = serviceDao;
	}

	/**
	 * Returns the delete-success text for the current menuId. Any exception from the DAO is
	 * wrapped in an ErrorMessageException carrying the delete-error message, so an empty retInfo
	 * is never returned.
	 */
	public String deleteById(List<BasePojo> pojoList) {
		String retInfo = "";
		try {
			serviceDao.deletePlanById(pojoList);
			retInfo = ReturnInfoGenerator.getDeleteOKStr(menuId);

		} catch (Exception ex) {
			throw new ErrorMessageException(ex,ReturnInfoGenerator.getOperErrMsg(MvcConstant._CodeDelErr, menuId));
		}
		return retInfo;
	}

}
