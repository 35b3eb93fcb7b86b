// Stand-in for the ETL host's central log appender: hands every logging event to its listeners.
package org.pentaho.di.core.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the ETL host's central log appender: hands every logging event to its listeners. */
public class LoggingBuffer {
  private final List<KettleLoggingEventListener> listeners = new CopyOnWriteArrayList<KettleLoggingEventListener>();

  public void addLoggingEventListener(KettleLoggingEventListener listener) {
    listeners.add(listener);
  }

  public void removeLoggingEventListener(KettleLoggingEventListener listener) {
    listeners.remove(listener);
  }

  public void addLogggingEvent(KettleLoggingEvent event) {
    for (KettleLoggingEventListener l : listeners) {
      l.eventAdded(event);
    }
  }
}
