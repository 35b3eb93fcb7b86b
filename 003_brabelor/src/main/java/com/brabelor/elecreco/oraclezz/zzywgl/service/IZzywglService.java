package com.brabelor.elecreco.oraclezz.zzywgl.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;

/**
 * @Description: 组织与业务关联
 */
public interface IZzywglService extends IServiceBus {

}
