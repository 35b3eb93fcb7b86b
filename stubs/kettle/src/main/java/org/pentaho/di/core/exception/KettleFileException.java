// Stand-in for the ETL host's KettleFileException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettleFileException (host API, not served by any registry). */
public class KettleFileException extends KettleException {
  private static final long serialVersionUID = 1L;

  public KettleFileException(String message, Throwable cause) {
    super(message, cause);
  }
}
