/*
 * Declares the service contract for account-code mapping records, adding a custom-condition query
 * to the IServiceBus operations.
 */
package com.brabelor.fina.sc.kmchkmap.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;
import com.brabelor.framework.api.servlet.pojo.QueryRes;

import java.util.HashMap;

public interface IKMChkMapService extends IServiceBus {

	/**
	 * 按自定义条件查询科目对照信息
	 * @return QueryRes
	 */
	public QueryRes queryByMyCondition(HashMap<String, Object> paraMap);

}
