/*
 * Service contract for Zhzd records: fetch a Zhzd list for a given code, and validate a list of
 * Zhzd, with the result reported as a string.
 */
package com.brabelor.elecreco.oraclezz.zhzd.service;

import com.brabelor.elecreco.oraclezz.zhzd.pojo.Zhzd;
import com.brabelor.framework.api.mvc.biz.IServiceBus;

import java.util.List;

public interface IZhzdService extends IServiceBus {

	/**
	 * 按代码取得转换类型列表
	 * @param code 代码
	 * @return 转换类型列表
	 * @throws Exception
	 */
    public List<Zhzd> getSwitchTypesByCode(String code) throws Exception;

    public String datasValidate(List<Zhzd> pojoList);

}
