// Stand-in for the ETL host's logging listener (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's logging listener (host API, not served by any registry). */
public interface KettleLoggingEventListener {
  void eventAdded(KettleLoggingEvent event);
}
