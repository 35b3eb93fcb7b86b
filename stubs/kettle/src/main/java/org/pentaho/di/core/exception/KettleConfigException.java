// Stand-in for the ETL host's KettleConfigException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettleConfigException (host API, not served by any registry). */
public class KettleConfigException extends KettleException {
  private static final long serialVersionUID = 1L;
}
