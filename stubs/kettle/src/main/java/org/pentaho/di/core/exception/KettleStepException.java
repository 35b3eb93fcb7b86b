// Stand-in for the ETL host's KettleStepException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettleStepException (host API, not served by any registry). */
public class KettleStepException extends KettleException {
  private static final long serialVersionUID = 1L;

  public KettleStepException(String message) {
    super(message);
  }

  public KettleStepException(Throwable cause) {
    super(cause);
  }

  public KettleStepException(String message, Throwable cause) {
    super(message, cause);
  }
}
