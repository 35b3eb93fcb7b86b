/*
 * Service layer for Zhzd records, built on the framework's ServiceBus. The constructor builds one
 * ZhzdDao over the shared connection pool and also stores it as the inherited dao, so the generic
 * query methods and the code lookup and list validation defined here all go through the same DAO.
 */
package com.brabelor.elecreco.oraclezz.zhzd.service.impl;

import com.brabelor.elecreco.oraclezz.zhzd.dao.ZhzdDao;
import com.brabelor.elecreco.oraclezz.zhzd.dao.ZhzdSqlBuilder;
import com.brabelor.elecreco.oraclezz.zhzd.pojo.Zhzd;
import com.brabelor.elecreco.oraclezz.zhzd.service.IZhzdService;
import com.brabelor.framework.api.common.co.PageInation;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.framework.db.DbPoolFactory;

import java.util.HashMap;
import java.util.List;

public class ZhzdService extends ServiceBus<ZhzdService> implements IZhzdService {

	private ZhzdDao zhzdDao = null;
	
	public ZhzdService() throws Exception {
		// The DAO needs a ZhzdSqlBuilder and a pool from DbPoolFactory; the constructor declares
		// Exception, so any failure while obtaining the pool stops construction.
		zhzdDao = new ZhzdDao(DbPoolFactory.getInstance().getPool(), new ZhzdSqlBuilder());
		// Assigning the inherited dao lets the ServiceBus queryByCondition overloads below run
		// against this DAO.
		this.dao = zhzdDao;
	}
	
	@Override
	public QueryRes queryByCondition(HashMap<String, Object> paraMap,
			PageInation page) {
		
		// Adds nothing to the inherited paged query; the result comes straight from ServiceBus
		// through the dao set in the constructor.
		QueryRes queryRes = super.queryByCondition(paraMap, page);
		
		return queryRes;
	}
	
	@Override
	public QueryRes queryByCondition(HashMap<String, Object> paraMap) {
		
		QueryRes queryRes = super.queryByCondition(paraMap);
		
		return queryRes;
	}
	
	/**
     * 按代码取得转换类型列表
     * @param code 代码
     * @return 转换类型列表
     * @throws Exception
     */
    @Override
    public List<Zhzd> getSwitchTypesByCode(String code) throws Exception {
    	
        return zhzdDao.getSwitchTypesByCode(code);
    }

	@Override
	public String datasValidate(List<Zhzd> pojoList){
		
		return zhzdDao.datasValidate(pojoList);
	}
}
