// Stand-in for the host's engine model: a link between two operations of a transformation model.
package org.pentaho.di.engine.model;

import org.pentaho.di.engine.api.model.Operation;

public class Hop implements org.pentaho.di.engine.api.model.Hop {

  private static final long serialVersionUID = -6406263214531722931L;

  private final Operation from;
  private final Operation to;
  private final String type;

  public Hop( Operation from, Operation to, String type ) {
    this.from = from;
    this.to = to;
    this.type = type;
  }

  @Override public Operation getFrom() {
    return from;
  }

  @Override public Operation getTo() {
    return to;
  }

  @Override public String getType() {
    return type;
  }

  @Override public String toString() {
    return "Hop{" + from.getId() + " -> " + to.getId() + ", " + type + "}";
  }
}
