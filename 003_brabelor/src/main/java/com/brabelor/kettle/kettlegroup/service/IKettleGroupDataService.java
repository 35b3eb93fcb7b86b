/*
 * Data-service contract for Kettle groups, adding nothing beyond IDataService.
 */
package com.brabelor.kettle.kettlegroup.service;

import com.brabelor.framework.api.dataservice.IDataService;

public interface IKettleGroupDataService extends IDataService{
}
