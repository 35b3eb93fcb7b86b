package kmchk.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;

/**
 * Account check plan screen; every operation comes from IServiceBus.
 */
public interface IKMChkService extends IServiceBus {

}
