// Stand-in for the platform's checked business exception (com.brabelor.framework).
package com.brabelor.framework.api.exception;

public class YssException extends Exception {
	private static final long serialVersionUID = 1L;
	public YssException(String message) { super(message); }
	public YssException(Throwable cause) { super(cause); }
	public YssException(String message, Throwable cause) { super(message, cause); }
}
