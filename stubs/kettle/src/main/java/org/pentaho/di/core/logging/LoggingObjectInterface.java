// Stand-in for the ETL host's loggable object (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's loggable object (host API, not served by any registry). */
public interface LoggingObjectInterface {
  String getObjectName();

  LogLevel getLogLevel();
}
