// Stand-in helper for the ETL host's job entries and steps: a variable space with a log channel, and the
// logging calls they make on themselves, each handed to the channel.
package org.pentaho.di.core.logging;

import org.pentaho.di.core.variables.Variables;

/**
 * Stand-in helper for the ETL host's job entries and steps: a variable space with a log channel, and
 * the logging calls they make on themselves, each handed to the channel.
 */
public abstract class LoggingVariables extends Variables implements LoggingObjectInterface {
  protected LogChannelInterface log;

  public LogLevel getLogLevel() {
    return log.getLogLevel();
  }

  public boolean isDetailed() {
    return log.isDetailed();
  }

  public boolean isDebug() {
    return log.isDebug();
  }

  public boolean isRowLevel() {
    return log.isRowLevel();
  }

  public void logMinimal(String message) {
    log.logMinimal(message);
  }

  public void logBasic(String message) {
    log.logBasic(message);
  }

  public void logBasic(String message, Object... arguments) {
    log.logBasic(message, arguments);
  }

  public void logDetailed(String message) {
    log.logDetailed(message);
  }

  public void logDebug(String message) {
    log.logDebug(message);
  }

  public void logRowlevel(String message) {
    log.logRowlevel(message);
  }

  public void logError(String message) {
    log.logError(message);
  }

  public void logError(String message, Throwable e) {
    log.logError(message, e);
  }

  public void logError(String message, Object... arguments) {
    log.logError(message, arguments);
  }
}
