/*
 * Service contract that extends the framework service bus with one extra query, queryPorts, which
 * takes a parameter map and returns a QueryRes.
 */
package com.brabelor.elecreco.zwhd.zfdz.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;
import com.brabelor.framework.api.servlet.pojo.QueryRes;

import java.util.HashMap;

public interface IZfdzService  extends IServiceBus{
	/**
	 * 查询端口信息
	 */
	public QueryRes queryPorts(HashMap<String, Object> paraDict)throws Exception;
}
