/*
 * Service whose constructor wires a SzjzHsqsDao into the inherited dao field and adds no methods
 * of its own.
 */
package com.brabelor.mp.hsqs.service.impl;

import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.mp.hsqs.dao.SzjzHsqsDao;
import com.brabelor.mp.hsqs.dao.SzjzHsqsSqlBuilder;
import com.brabelor.mp.hsqs.service.ISzjzHsqsService;

public class SzjzHsqsService extends ServiceBus<SzjzHsqsService> implements ISzjzHsqsService {
	
	private SzjzHsqsDao szjzHsqsDao = null;
	public SzjzHsqsService() throws Exception{
		// Builds the DAO from the factory's shared pool and a new SzjzHsqsSqlBuilder, which
		// satisfies the DAO constructor's cast. Any exception from getting the pool propagates out
		// of construction.
		szjzHsqsDao = new SzjzHsqsDao(DbPoolFactory.getInstance().getPool(), new SzjzHsqsSqlBuilder());
		dao = szjzHsqsDao;
	}
	
	
}
