// Stand-in for the platform's data-access exception (com.brabelor.framework).
package com.brabelor.framework.api.exception;

import com.brabelor.framework.api.service.ServiceException;

public class DataAccessException extends ServiceException {
	private static final long serialVersionUID = 1L;
	public DataAccessException(String message) { super(message); }
	public DataAccessException(Throwable cause) { super(cause); }
	public DataAccessException(String message, Throwable cause) { super(message, cause); }
}
