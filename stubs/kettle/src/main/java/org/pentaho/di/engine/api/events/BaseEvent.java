// Stand-in for the host's engine API: common part of the engine events (source and data).
package org.pentaho.di.engine.api.events;

import java.io.Serializable;

import org.pentaho.di.engine.api.model.LogicalModelElement;

public abstract class BaseEvent<S extends LogicalModelElement, D extends Serializable> implements PDIEvent<S, D> {

  private static final long serialVersionUID = -3034447412470432771L;

  private final S source;
  private final D data;

  protected BaseEvent( S source, D data ) {
    this.source = source;
    this.data = data;
  }

  @Override public S getSource() {
    return source;
  }

  @Override public D getData() {
    return data;
  }

  @Override public String toString() {
    return getClass().getSimpleName() + "{source=" + ( source == null ? null : source.getId() ) + ", data=" + data
      + "}";
  }
}
