// Stand-in for the ETL host's JVM-wide default log level (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's JVM-wide default log level (host API, not served by any registry). */
public class DefaultLogLevel {
  private static LogLevel level = LogLevel.BASIC;

  public static LogLevel getLogLevel() {
    return level;
  }

  public static void setLogLevel(LogLevel logLevel) {
    level = logLevel;
  }
}
