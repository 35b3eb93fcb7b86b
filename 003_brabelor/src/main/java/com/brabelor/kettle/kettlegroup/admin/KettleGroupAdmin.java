/*
 * Gives callers the checked Kettle groups by delegating to a KettleGroupDao built on the shared
 * pool.
 */
package com.brabelor.kettle.kettlegroup.admin;

import com.brabelor.framework.api.common.co.BaseAdmin;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.kettle.kettlegroup.dao.KettleGroupDao;
import com.brabelor.kettle.kettlegroup.dao.KettleGroupSqlBuilder;

import java.util.List;

public class KettleGroupAdmin extends BaseAdmin{
	private KettleGroupDao kettleGroupDao=null;

	public KettleGroupAdmin(){
		// The DAO is built once per admin instance and reused for every query.
		kettleGroupDao=new KettleGroupDao(DbPoolFactory.getInstance().getPool(), new KettleGroupSqlBuilder());
	}
	/**
	 * 查询选中组
	 * @return
	 */
	public <T extends BasePojo>List<T> queryCheckedGroup(){
		// Unchecked cast: the list holds KettleGroup objects, so T must fit that type.
		return (List<T>)kettleGroupDao.queryCheckedGroup();
	}
}
