// Stand-in for the host's engine API: the source of an event sent over the web socket (request,
// kind of element, element id).
package org.pentaho.di.engine.api.remote;

import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.model.ModelType;

public class RemoteSource implements LogicalModelElement {

  private static final long serialVersionUID = 5310963522184217412L;

  private final String requestUUID;
  private final ModelType modelType;
  private final String modelId;

  public RemoteSource( String requestUUID, ModelType modelType, String modelId ) {
    this.requestUUID = requestUUID;
    this.modelType = modelType;
    this.modelId = modelId;
  }

  public String getRequestUUID() {
    return requestUUID;
  }

  @Override public String getId() {
    return modelId;
  }

  @Override public String toString() {
    return "RemoteSource{" + requestUUID + ", " + modelType + ", " + modelId + "}";
  }
}
