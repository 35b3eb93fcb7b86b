/*
 * Wires the KMX service to the database: the constructor builds a KMXDao over the shared
 * connection pool and a KMXSqlBuilder, then installs it as the inherited dao field.
 */
package com.brabelor.fina.sc.kmx.service.impl;

import com.brabelor.fina.sc.kmx.dao.KMXDao;
import com.brabelor.fina.sc.kmx.dao.KMXSqlBuilder;
import com.brabelor.fina.sc.kmx.service.IKMXService;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.db.DbPoolFactory;

public class KMXService extends ServiceBus<KMXService> implements IKMXService {
	private KMXDao serviceDao = null;

	public KMXService() throws Exception {
		serviceDao = new KMXDao(DbPoolFactory.getInstance().getPool(), new KMXSqlBuilder());
		this.dao = serviceDao;
	}
}
