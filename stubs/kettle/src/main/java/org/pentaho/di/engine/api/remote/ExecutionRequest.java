// Stand-in for the host's engine API: a client's request to run a transformation remotely.
package org.pentaho.di.engine.api.remote;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.LogLevel;

public class ExecutionRequest implements Message {

  private static final long serialVersionUID = -7835121168360407191L;

  private final String requestId = UUID.randomUUID().toString();
  private final HashMap<String, Object> parameters;
  private final HashMap<String, Object> environment;
  private final Transformation transformation;
  private final LogLevel loggingLogLevel;
  private final Principal actingPrincipal;
  private final boolean reuseSparkContext;

  public ExecutionRequest( Map<String, Object> parameters, Map<String, Object> environment,
                           Transformation transformation, LogLevel loggingLogLevel, Principal actingPrincipal,
                           boolean reuseSparkContext ) {
    this.parameters = new HashMap<>( parameters );
    this.environment = new HashMap<>( environment );
    this.transformation = transformation;
    this.loggingLogLevel = loggingLogLevel;
    this.actingPrincipal = actingPrincipal;
    this.reuseSparkContext = reuseSparkContext;
  }

  public String getRequestId() {
    return requestId;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  public Map<String, Object> getEnvironment() {
    return environment;
  }

  public Transformation getTransformation() {
    return transformation;
  }

  public LogLevel getLoggingLogLevel() {
    return loggingLogLevel;
  }

  public Principal getActingPrincipal() {
    return actingPrincipal;
  }

  public boolean isToReuseSparkContext() {
    return reuseSparkContext;
  }
}
