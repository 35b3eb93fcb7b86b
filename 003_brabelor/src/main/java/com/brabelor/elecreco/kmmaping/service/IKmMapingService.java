/*
 * Declares the lookup service contract that returns KmMaping records for a caller-supplied
 * parameter map.
 */
package com.brabelor.elecreco.kmmaping.service;

import com.brabelor.elecreco.kmmaping.pojo.KmMaping;
import com.brabelor.framework.api.mvc.biz.IServiceBus;

import java.util.HashMap;
import java.util.List;

public interface IKmMapingService extends IServiceBus {

	List<KmMaping> getOldKmCode(HashMap<String, Object> paraMap);
	
}
