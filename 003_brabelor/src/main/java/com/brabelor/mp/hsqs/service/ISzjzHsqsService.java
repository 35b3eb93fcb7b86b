/*
 * Service contract that adds nothing beyond the operations inherited from IServiceBus.
 */
package com.brabelor.mp.hsqs.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;

public interface ISzjzHsqsService extends IServiceBus {

}
