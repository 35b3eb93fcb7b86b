/*
 * Contract for a service that runs core-system checks and merges of a plan's mapped subjects, gets
 * subject sums, and reads a plan's function type.
 */
package com.brabelor.fina.sc.kmchkres.service;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.mvc.biz.IServiceBus;
import com.brabelor.framework.api.servlet.pojo.QueryRes;

import java.util.HashMap;
import java.util.List;

public interface IKmChkResService extends IServiceBus {

	public QueryRes chkKM(HashMap<String, String> paraDict);
	
	public String mergeKM(HashMap<String, Object> paraDict)throws Exception;
	
	public List<BasePojo> getSumKm(HashMap<String, Object> paraMap);
	
	public String queryFunType(String planCode);
}
