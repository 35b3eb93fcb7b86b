/*
 * Service bus for Kettle groups. The constructor builds a KettleGroupDao with
 * KettleGroupSqlBuilder and assigns it to the inherited dao field, so the generic bus operations
 * run against the group table.
 */
package com.brabelor.kettle.kettlegroup.service.impl;

import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.kettle.kettlegroup.dao.KettleGroupDao;
import com.brabelor.kettle.kettlegroup.dao.KettleGroupSqlBuilder;
import com.brabelor.kettle.kettlegroup.service.IKettleGroupService;

public class KettleGroupService extends ServiceBus<KettleGroupService> implements IKettleGroupService{
	private KettleGroupDao kettleGroupDao=null;

	public KettleGroupService(){
		kettleGroupDao=new KettleGroupDao(DbPoolFactory.getInstance().getPool(), new KettleGroupSqlBuilder());
		dao=kettleGroupDao;
	}
	
}
