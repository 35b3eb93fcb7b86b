// Stand-in for the host's engine API: the kind of model element an event came from.
package org.pentaho.di.engine.api.model;

public enum ModelType {
  TRANSFORMATION, OPERATION
}
