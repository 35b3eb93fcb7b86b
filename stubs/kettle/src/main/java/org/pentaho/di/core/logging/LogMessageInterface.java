// Stand-in for the ETL host's log message (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's log message (host API, not served by any registry). */
public interface LogMessageInterface {
  String getSubject();

  String getMessage();
}
