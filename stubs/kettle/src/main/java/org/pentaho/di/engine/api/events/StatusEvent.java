// Stand-in for the host's engine API: event carrying a Status of a transformation or operation.
package org.pentaho.di.engine.api.events;

import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.reporting.Status;

public class StatusEvent<S extends LogicalModelElement> extends BaseEvent<S, Status> {

  private static final long serialVersionUID = 5412030311290781210L;

  public StatusEvent( S source, Status data ) {
    super( source, data );
  }
}
