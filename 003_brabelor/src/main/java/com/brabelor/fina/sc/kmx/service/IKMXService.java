/*
 * Service interface for KMX, with all operations inherited from IServiceBus.
 */
package com.brabelor.fina.sc.kmx.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;

public interface IKMXService extends IServiceBus {

}
