// Stand-in for the ETL host's log store: channel factory and central appender; works before any init.
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's log store: channel factory and central appender; works before any init. */
public class KettleLogStore {
  private static final LoggingBuffer APPENDER = new LoggingBuffer();
  private static LogChannelInterfaceFactory factory = new LogChannelInterfaceFactory() {
    public LogChannelInterface create(Object subject) {
      return new LogChannel(subject);
    }
  };

  public static LogChannelInterfaceFactory getLogChannelInterfaceFactory() {
    return factory;
  }

  public static LoggingBuffer getAppender() {
    return APPENDER;
  }
}
