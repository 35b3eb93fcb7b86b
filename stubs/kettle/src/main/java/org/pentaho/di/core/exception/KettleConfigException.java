// Stand-in for the ETL host's KettleConfigException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettleConfigException (host API, not served by any registry). */
public class KettleConfigException extends KettleException {
  private static final long serialVersionUID = 1L;

  public KettleConfigException() {
    super();
  }

  public KettleConfigException(String message) {
    super(message);
  }

  public KettleConfigException(Throwable cause) {
    super(cause);
  }

  public KettleConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
