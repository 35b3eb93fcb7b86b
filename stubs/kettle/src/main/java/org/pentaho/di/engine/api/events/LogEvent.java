// Stand-in for the host's engine API: event carrying a LogEntry of a transformation or operation.
package org.pentaho.di.engine.api.events;

import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.reporting.LogEntry;

public class LogEvent<S extends LogicalModelElement> extends BaseEvent<S, LogEntry> {

  private static final long serialVersionUID = 1850219947205468561L;

  public LogEvent( S source, LogEntry data ) {
    super( source, data );
  }
}
