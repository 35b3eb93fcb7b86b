// Stand-in for the platform's screen-service contract (com.brabelor.framework).
package com.brabelor.framework.api.mvc.biz;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.common.co.PageInation;
import com.brabelor.framework.api.servlet.pojo.QueryRes;

import java.util.HashMap;
import java.util.List;

public interface IServiceBus {
	QueryRes queryByCondition(HashMap<String, Object> paraMap);

	QueryRes queryByCondition(HashMap<String, Object> paraMap, PageInation page);

	String insert(List<BasePojo> pojoList);

	String updateById(List<BasePojo> pojoList);

	String deleteById(List<BasePojo> pojoList);

	String auditById(List<BasePojo> pojoList);

	String unAuditById(List<BasePojo> pojoList);

	String getMenuId();

	void setMenuId(String menuId);
}
