// Stand-in for the platform's service-layer exception (com.brabelor.framework).
package com.brabelor.framework.api.service;

import com.brabelor.framework.api.exception.YssRuntimeException;

public class ServiceException extends YssRuntimeException {
	private static final long serialVersionUID = 1L;
	public ServiceException(String message) { super(message); }
	public ServiceException(Throwable cause) { super(cause); }
	public ServiceException(String message, Throwable cause) { super(message, cause); }
}
