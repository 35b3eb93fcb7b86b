// Stand-in for the host's engine API: event carrying a SubTransCreation of a transformation or operation.
package org.pentaho.di.engine.api.events;

import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.reporting.SubTransCreation;

public class SubTransCreationEvent<S extends LogicalModelElement> extends BaseEvent<S, SubTransCreation> {

  private static final long serialVersionUID = 2933712905021874402L;

  public SubTransCreationEvent( S source, SubTransCreation data ) {
    super( source, data );
  }
}
