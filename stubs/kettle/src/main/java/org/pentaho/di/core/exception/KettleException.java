// Stand-in for the ETL host's KettleException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettleException (host API, not served by any registry). */
public class KettleException extends Exception {
  private static final long serialVersionUID = 1L;

  public KettleException() {
    super();
  }

  public KettleException(String message) {
    super(message);
  }

  public KettleException(Throwable cause) {
    super(cause);
  }

  public KettleException(String message, Throwable cause) {
    super(message, cause);
  }
}
