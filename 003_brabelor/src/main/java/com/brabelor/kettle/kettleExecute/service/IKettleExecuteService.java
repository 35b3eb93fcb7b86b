/*
 * Contract for running the Kettle tasks named in a parameter map and returning a result string.
 */
package com.brabelor.kettle.kettleExecute.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;

import java.util.HashMap;

public interface IKettleExecuteService extends IServiceBus{

	/**
	 * 执行Kettle任务
	 * @param paraMap
	 * @return
	 */
    String doExecute(HashMap<String, Object> paraMap);


}
