// Stand-in for the ETL host's log channel: writes "time - subject - message" lines to the console for messages
// visible at the channel's level, and hands each one to the central appender's listeners.
package org.pentaho.di.core.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.pentaho.di.core.Const;

/**
 * Stand-in for the ETL host's log channel: writes "time - subject - message" lines to the console for
 * messages visible at the channel's level, and hands each one to the central appender's listeners.
 */
public class LogChannel implements LogChannelInterface {
  public static final LogChannelInterface GENERAL = new LogChannel("General");

  private final String subject;
  private LogLevel logLevel;

  public LogChannel(Object subject) {
    this(subject, null);
  }

  public LogChannel(Object subject, LoggingObjectInterface parentObject) {
    this.subject = subject == null ? "" : subject instanceof LoggingObjectInterface
        ? ((LoggingObjectInterface) subject).getObjectName() : subject.toString();
    LogLevel parentLevel = parentObject == null ? null : parentObject.getLogLevel();
    this.logLevel = parentLevel != null ? parentLevel : DefaultLogLevel.getLogLevel();
  }

  public LogLevel getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  public boolean isBasic() {
    return logLevel.isBasic();
  }

  public boolean isDetailed() {
    return logLevel.isDetailed();
  }

  public boolean isDebug() {
    return logLevel.isDebug();
  }

  public boolean isRowLevel() {
    return logLevel.isRowlevel();
  }

  private void println(LogLevel level, String message, Object... arguments) {
    if (!level.isVisible(logLevel)) {
      return;
    }
    LogMessage msg = new LogMessage(subject, message, arguments);
    PrintStream out = level == LogLevel.ERROR ? System.err : System.out;
    out.println(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " - " + msg);
    KettleLogStore.getAppender().addLogggingEvent(new KettleLoggingEvent(msg, System.currentTimeMillis(), level));
  }

  public void logMinimal(String message) {
    println(LogLevel.MINIMAL, message);
  }

  public void logBasic(String message) {
    println(LogLevel.BASIC, message);
  }

  public void logBasic(String message, Object... arguments) {
    println(LogLevel.BASIC, message, arguments);
  }

  public void logDetailed(String message) {
    println(LogLevel.DETAILED, message);
  }

  public void logDebug(String message) {
    println(LogLevel.DEBUG, message);
  }

  public void logRowlevel(String message) {
    println(LogLevel.ROWLEVEL, message);
  }

  public void logError(String message) {
    println(LogLevel.ERROR, message);
  }

  public void logError(String message, Throwable e) {
    println(LogLevel.ERROR, message + Const.CR + Const.getStackTracker(e));
  }

  public void logError(String message, Object... arguments) {
    println(LogLevel.ERROR, message, arguments);
  }
}
