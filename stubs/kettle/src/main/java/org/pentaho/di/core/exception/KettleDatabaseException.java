// Stand-in for the ETL host's KettleDatabaseException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettleDatabaseException (host API, not served by any registry). */
public class KettleDatabaseException extends KettleException {
  private static final long serialVersionUID = 1L;

  public KettleDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
