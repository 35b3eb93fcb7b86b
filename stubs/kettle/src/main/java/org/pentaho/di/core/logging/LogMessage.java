// Stand-in for the ETL host's log message (host API, not served by any registry).
package org.pentaho.di.core.logging;

import java.text.MessageFormat;

/** Stand-in for the ETL host's log message (host API, not served by any registry). */
public class LogMessage implements LogMessageInterface {
  private final String subject;
  private final String message;

  public LogMessage(String subject, String message, Object[] arguments) {
    this.subject = subject;
    this.message = arguments == null || arguments.length == 0 ? message : MessageFormat.format(message, arguments);
  }

  public String getSubject() {
    return subject;
  }

  public String getMessage() {
    return message;
  }

  public String toString() {
    return subject == null ? message : subject + " - " + message;
  }
}
