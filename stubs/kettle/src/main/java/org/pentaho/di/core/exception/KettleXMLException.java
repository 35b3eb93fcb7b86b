// Stand-in for the ETL host's KettleXMLException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettleXMLException (host API, not served by any registry). */
public class KettleXMLException extends KettleException {
  private static final long serialVersionUID = 1L;

  public KettleXMLException(String message, Throwable cause) {
    super(message, cause);
  }
}
