// Stand-in for the host's engine model: the serializable transformation model that
// TransMetaConverter builds from a .ktr (operations, hops, settings such as the .ktr XML).
package org.pentaho.di.engine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.engine.api.model.Operation;

public class Transformation implements org.pentaho.di.engine.api.model.Transformation {

  private static final long serialVersionUID = -2218904135502738431L;

  private final String id;
  private final List<Operation> operations = new ArrayList<>();
  private final HashMap<String, Serializable> config = new HashMap<>();

  public Transformation( String id ) {
    this.id = id;
  }

  @Override public String getId() {
    return id;
  }

  @Override public List<Operation> getOperations() {
    return operations;
  }

  /** Adds an operation (id = step name) to this transformation. */
  public org.pentaho.di.engine.model.Operation createOperation( String operationId ) {
    org.pentaho.di.engine.model.Operation operation = new org.pentaho.di.engine.model.Operation( operationId );
    operations.add( operation );
    return operation;
  }

  /** Links two operations of this transformation; type "NORMAL" or "ERROR". */
  public Hop createHop( org.pentaho.di.engine.model.Operation from, org.pentaho.di.engine.model.Operation to,
                        String type ) {
    Hop hop = new Hop( from, to, type );
    from.getHopsOut().add( hop );
    to.getHopsIn().add( hop );
    return hop;
  }

  @Override public Map<String, Serializable> getConfig() {
    return config;
  }

  @Override public void setConfig( String key, Serializable value ) {
    config.put( key, value );
  }

  @Override public String toString() {
    return "Transformation{" + id + "}";
  }
}
