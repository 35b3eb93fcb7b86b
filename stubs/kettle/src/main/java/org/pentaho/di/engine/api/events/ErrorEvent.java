// Stand-in for the host's engine API: event carrying an error (a LogEntry with the throwable) of a run.
package org.pentaho.di.engine.api.events;

import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.reporting.LogEntry;

public class ErrorEvent<S extends LogicalModelElement> extends BaseEvent<S, LogEntry> {

  private static final long serialVersionUID = 6291048803347110925L;

  public ErrorEvent( S source, LogEntry data ) {
    super( source, data );
  }
}
