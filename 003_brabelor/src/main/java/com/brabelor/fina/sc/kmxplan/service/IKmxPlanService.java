/*
 * Service interface for plans, adding nothing beyond the operations of IServiceBus.
 */
package com.brabelor.fina.sc.kmxplan.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;

public interface IKmxPlanService extends IServiceBus  {

}
