// Stand-in for the ETL host's logging event handed to listeners (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's logging event handed to listeners (host API, not served by any registry). */
public class KettleLoggingEvent {
  private Object message;
  private long timeStamp;
  private LogLevel level;

  public KettleLoggingEvent(Object message, long timeStamp, LogLevel level) {
    this.message = message;
    this.timeStamp = timeStamp;
    this.level = level;
  }

  public Object getMessage() {
    return message;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public LogLevel getLevel() {
    return level;
  }
}
