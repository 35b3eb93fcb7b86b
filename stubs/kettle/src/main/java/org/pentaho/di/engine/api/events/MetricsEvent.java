// Stand-in for the host's engine API: event carrying a Metrics of a transformation or operation.
package org.pentaho.di.engine.api.events;

import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.reporting.Metrics;

public class MetricsEvent<S extends LogicalModelElement> extends BaseEvent<S, Metrics> {

  private static final long serialVersionUID = 7739003911237610447L;

  public MetricsEvent( S source, Metrics data ) {
    super( source, data );
  }
}
