// Stand-in for the ETL host's logging event handed to listeners (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's logging event handed to listeners (host API, not served by any registry). */
public class KettleLoggingEvent {
  private Object message;
  private long timeStamp;
  private LogLevel level;

  public KettleLoggingEvent() {
  }

  public KettleLoggingEvent(Object message, long timeStamp, LogLevel level) {
    this.message = message;
    this.timeStamp = timeStamp;
    this.level = level;
  }

  public Object getMessage() {
    return message;
  }

  public void setMessage(Object message) {
    this.message = message;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }

  public LogLevel getLevel() {
    return level;
  }

  public void setLevel(LogLevel level) {
    this.level = level;
  }
}
