// Stand-in for the ETL host's KettleValueException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettleValueException (host API, not served by any registry). */
public class KettleValueException extends KettleException {
  private static final long serialVersionUID = 1L;

  public KettleValueException() {
    super();
  }

  public KettleValueException(String message) {
    super(message);
  }

  public KettleValueException(Throwable cause) {
    super(cause);
  }

  public KettleValueException(String message, Throwable cause) {
    super(message, cause);
  }
}
