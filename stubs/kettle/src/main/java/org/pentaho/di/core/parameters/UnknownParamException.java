// Stand-in for the ETL host's UnknownParamException (host API, not served by any registry).
package org.pentaho.di.core.parameters;

import org.pentaho.di.core.exception.KettleException;

/** Stand-in for the ETL host's UnknownParamException (host API, not served by any registry). */
public class UnknownParamException extends KettleException {
  private static final long serialVersionUID = 1L;

  public UnknownParamException(String message) {
    super(message);
  }
}
