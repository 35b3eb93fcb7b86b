// Stand-in for the ETL host's log channel (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's log channel (host API, not served by any registry). */
public interface LogChannelInterface {
  String getLogChannelId();

  LogLevel getLogLevel();

  void setLogLevel(LogLevel logLevel);

  boolean isBasic();

  boolean isDetailed();

  boolean isDebug();

  boolean isRowLevel();

  boolean isError();

  void logMinimal(String message);

  void logMinimal(String message, Object... arguments);

  void logBasic(String message);

  void logBasic(String message, Object... arguments);

  void logDetailed(String message);

  void logDetailed(String message, Object... arguments);

  void logDebug(String message);

  void logDebug(String message, Object... arguments);

  void logRowlevel(String message);

  void logRowlevel(String message, Object... arguments);

  void logError(String message);

  void logError(String message, Throwable e);

  void logError(String message, Object... arguments);
}
