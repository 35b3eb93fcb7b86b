// Stand-in for the host's engine model: one step of a transformation model, with its hops.
package org.pentaho.di.engine.model;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.engine.api.model.Hop;

public class Operation implements org.pentaho.di.engine.api.model.Operation {

  private static final long serialVersionUID = 4460183546151322094L;

  private final String id;
  private final List<Hop> hopsIn = new ArrayList<>();
  private final List<Hop> hopsOut = new ArrayList<>();

  public Operation( String id ) {
    this.id = id;
  }

  @Override public String getId() {
    return id;
  }

  @Override public List<Hop> getHopsIn() {
    return hopsIn;
  }

  @Override public List<Hop> getHopsOut() {
    return hopsOut;
  }

  @Override public String toString() {
    return "Operation{" + id + "}";
  }
}
