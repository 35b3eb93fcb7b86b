/*
 * Marker contract for the reconciliation check service; it adds no methods to IBaseOper.
 */
package com.brabelor.elecreco.zwhd.vb.service;

import com.brabelor.framework.api.busoperservice.IBaseOper;

public interface IVBCheckService extends IBaseOper {

}
