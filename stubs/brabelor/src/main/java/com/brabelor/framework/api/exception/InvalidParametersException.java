// Stand-in for the platform's bad-argument exception (com.brabelor.framework).
package com.brabelor.framework.api.exception;

import com.brabelor.framework.api.service.ServiceException;

public class InvalidParametersException extends ServiceException {
	private static final long serialVersionUID = 1L;
	public InvalidParametersException(String message) { super(message); }
}
