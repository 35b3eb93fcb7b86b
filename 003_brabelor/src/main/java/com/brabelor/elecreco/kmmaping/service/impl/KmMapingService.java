/*
 * Implements the KmMaping lookup by handing the parameter map to a KmMapingDao built over the
 * shared database pool.
 */
package com.brabelor.elecreco.kmmaping.service.impl;

import com.brabelor.elecreco.kmmaping.dao.KmMapingDao;
import com.brabelor.elecreco.kmmaping.dao.KmMapingSqlBuilder;
import com.brabelor.elecreco.kmmaping.pojo.KmMaping;
import com.brabelor.elecreco.kmmaping.service.IKmMapingService;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.db.DbPoolFactory;

import java.util.HashMap;
import java.util.List;

public class KmMapingService extends ServiceBus<KmMapingService> implements IKmMapingService {

	private KmMapingDao serviceDao = null;

	/**
	 * Any failure while obtaining the pool propagates out of the constructor.
	 */
	public KmMapingService() throws Exception {
		this.serviceDao = new KmMapingDao(DbPoolFactory.getInstance().getPool(), new KmMapingSqlBuilder());
		// Also stored in the inherited dao field, so base ServiceBus operations and getOldKmCode
		// work through the same DAO instance.
		dao = serviceDao;
	}
	
	@Override
	public List<KmMaping> getOldKmCode(HashMap<String, Object> paraMap) {
		return this.serviceDao.getOldKmCode(paraMap);
	}

}
