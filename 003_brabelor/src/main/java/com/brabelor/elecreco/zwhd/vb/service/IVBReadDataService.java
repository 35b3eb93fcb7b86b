/*
 * Declares a single entry point that imports data described by a parameter map and returns a
 * string.
 */
package com.brabelor.elecreco.zwhd.vb.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;

import java.util.HashMap;

public interface IVBReadDataService extends IServiceBus {
   public String impData(HashMap<String, Object> hmData);
    
}
