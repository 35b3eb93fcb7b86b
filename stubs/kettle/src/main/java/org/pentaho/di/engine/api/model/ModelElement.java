// Stand-in for the host's engine API: any element of an execution model, known by its id.
package org.pentaho.di.engine.api.model;

import java.io.Serializable;

public interface ModelElement extends Serializable {

  String getId();
}
