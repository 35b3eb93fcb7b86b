// Stand-in for the platform's unchecked exception root (com.brabelor.framework); services cast any
// YssRuntimeException to ServiceException, so every platform runtime exception derives from that.
package com.brabelor.framework.api.exception;

public class YssRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public YssRuntimeException(String message) { super(message); }
	public YssRuntimeException(Throwable cause) { super(cause); }
	public YssRuntimeException(String message, Throwable cause) { super(message, cause); }
}
