// Stand-in for the ETL host's log channel (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's log channel (host API, not served by any registry). */
public interface LogChannelInterface {
  LogLevel getLogLevel();

  void setLogLevel(LogLevel logLevel);

  boolean isBasic();

  boolean isDetailed();

  boolean isDebug();

  boolean isRowLevel();

  void logMinimal(String message);

  void logBasic(String message);

  void logBasic(String message, Object... arguments);

  void logDetailed(String message);

  void logDebug(String message);

  void logRowlevel(String message);

  void logError(String message);

  void logError(String message, Throwable e);

  void logError(String message, Object... arguments);
}
