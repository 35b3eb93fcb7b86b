// Stand-in for the host's engine API: one log message of an engine run (crosses Spark executors
// and the web socket, hence serializable).
package org.pentaho.di.engine.api.reporting;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogEntry implements Serializable {

  private static final long serialVersionUID = -4592213479355387193L;

  private String message;
  private LogLevel logLogLevel;
  private Date timestamp;
  private Throwable throwable;
  private HashMap<String, String> extras = new HashMap<>();

  public String getMessage() {
    return message;
  }

  public LogLevel getLogLogLevel() {
    return logLogLevel;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public Map<String, String> getExtras() {
    return Collections.unmodifiableMap( extras );
  }

  @Override public String toString() {
    return "LogEntry{" + logLogLevel + ", " + timestamp + ", " + message
      + ( throwable != null ? ", " + throwable : "" ) + "}";
  }

  public static final class LogEntryBuilder {
    private final LogEntry entry = new LogEntry();

    public LogEntryBuilder() {
    }

    public static LogEntryBuilder aLogEntry() {
      return new LogEntryBuilder();
    }

    public LogEntryBuilder withMessage( String message ) {
      entry.message = message;
      return this;
    }

    public LogEntryBuilder withLogLevel( LogLevel logLevel ) {
      entry.logLogLevel = logLevel;
      return this;
    }

    public LogEntryBuilder withTimestamp( Date timestamp ) {
      entry.timestamp = timestamp;
      return this;
    }

    public LogEntryBuilder withThrowable( Throwable throwable ) {
      entry.throwable = throwable;
      return this;
    }

    public LogEntryBuilder withExtras( Map<String, String> extras ) {
      entry.extras = extras == null ? new HashMap<>() : new HashMap<>( extras );
      return this;
    }

    public LogEntry build() {
      return entry;
    }
  }
}
