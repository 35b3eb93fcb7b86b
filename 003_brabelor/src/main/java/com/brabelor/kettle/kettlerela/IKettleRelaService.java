/*
 * Contract for reading and saving Kettle task records: all of them, those of one group, a
 * query-result form, and a bulk save that returns a result string.
 */
package com.brabelor.kettle.kettlerela;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.mvc.biz.IServiceBus;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.kettle.kettlerela.pojo.KettleRela;

import java.util.List;

public interface IKettleRelaService extends IServiceBus{
	/**
	 * 查询kettle表
	 * @return
	 */
	QueryRes getKettleRelaInfos();

	/**
	 * 根据组Code查询相应的Kettle表信息
	 * @return
	 */
	List<KettleRela> getKettleRelaInfoByGroupCode(String groupCode);

	/**
	 * 更新kettle表信息
	 * @return
	 */
	String insert(List<BasePojo> list);
	
	/**
	 * 获取所有Kettle表信息
	 * @return
	 */
	List<KettleRela> getAllKettleRelaInfo();
    

}
