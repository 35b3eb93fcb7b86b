// Stand-in for the host's engine API: tells that an operation created a context for a
// sub-transformation (the context itself stays in this JVM).
package org.pentaho.di.engine.api.reporting;

import java.io.Serializable;

import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Transformation;

public class SubTransCreation implements Serializable {

  private static final long serialVersionUID = 8113390268227540937L;

  private transient ExecutionContext context;
  private Transformation transformation;

  public SubTransCreation() {
  }

  public ExecutionContext getContext() {
    return context;
  }

  public void setContext( ExecutionContext context ) {
    this.context = context;
  }

  public Transformation getTransformation() {
    return transformation;
  }

  public void setTransformation( Transformation transformation ) {
    this.transformation = transformation;
  }
}
