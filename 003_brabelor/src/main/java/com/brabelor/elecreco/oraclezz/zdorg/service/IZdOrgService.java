/*
 * Declares the service that returns organisation tree rows together with their list column headers
 * in a QueryRes.
 */
package com.brabelor.elecreco.oraclezz.zdorg.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;
import com.brabelor.framework.api.servlet.pojo.QueryRes;

import java.util.HashMap;

public interface IZdOrgService extends IServiceBus {

    /**
     * 获取显示模型树数据
     * 以及对应字段数据信息
     * 
     * @return QueryRes				返回对象
     */
    public QueryRes getTreeViewData(HashMap<String, Object> paraMap);
}
