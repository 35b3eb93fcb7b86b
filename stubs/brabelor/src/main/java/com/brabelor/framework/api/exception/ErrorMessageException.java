// Stand-in for the platform's exception carrying a user message code (com.brabelor.framework).
package com.brabelor.framework.api.exception;

import com.brabelor.framework.api.service.ServiceException;

public class ErrorMessageException extends ServiceException {
	private static final long serialVersionUID = 1L;
	public ErrorMessageException(String message) { super(message); }
	public ErrorMessageException(Throwable cause, String message) { super(message, cause); }
}
