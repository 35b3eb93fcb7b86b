// Stand-in for the ETL host's KettlePluginException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettlePluginException (host API, not served by any registry). */
public class KettlePluginException extends KettleException {
  private static final long serialVersionUID = 1L;

  public KettlePluginException(String message) {
    super(message);
  }

  public KettlePluginException(String message, Throwable cause) {
    super(message, cause);
  }
}
