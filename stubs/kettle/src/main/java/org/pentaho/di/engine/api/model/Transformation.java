// Stand-in for the host's engine API: the logical model of a transformation.
package org.pentaho.di.engine.api.model;

import java.util.List;

import org.pentaho.di.engine.api.HasConfig;

public interface Transformation extends LogicalModelElement, HasConfig {

  List<Operation> getOperations();
}
