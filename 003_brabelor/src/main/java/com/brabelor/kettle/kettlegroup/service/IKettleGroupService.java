/*
 * Service-bus contract for Kettle groups, adding nothing beyond IServiceBus.
 */
package com.brabelor.kettle.kettlegroup.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;

public interface IKettleGroupService extends IServiceBus{

}
