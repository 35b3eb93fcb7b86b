/*
 * Holds what the daemon tracks for one execution request: its ID, the resolved user, the client
 * websocket session, the original ExecutionRequest and the Spark memory sizes read from
 * configuration. SessionTracker creates one per request and later attaches the driver websocket
 * session through setDriverSession.
 */
package org.pentaho.adaptive.daemon.session;

import java.io.Serializable;

import javax.websocket.Session;

import org.pentaho.adaptive.daemon.ApplicationProperties;
import org.pentaho.di.engine.api.remote.ExecutionRequest;

public class RequestData implements Serializable {

  private String requestID;
  private String userID;
  private Session clientSession;
  private Session driverSession;
  private ExecutionRequest executionRequest;
  private boolean reuseSparkContext;
  /**
   * Never reassigned in this class, so getCores always returns 1.
   */
  private int driverCores = 1;
  private String driverMemory;
  private String executorMemory;

  public RequestData( ApplicationProperties config, String requestId, Session clientSession, ExecutionRequest executionRequest ) {
    this.requestID = requestId;
    // Resolved through SessionHelper, so it is the same key SessionTracker uses to pool driver
    // sessions per user.
    this.userID = SessionHelper.getUserId( config, executionRequest.getActingPrincipal() );
    this.clientSession = clientSession;
    this.executionRequest = executionRequest;
    this.reuseSparkContext = executionRequest.isToReuseSparkContext();
    // Stays null until setDriverSession links a driver; SessionTracker.getRequestsData skips
    // requests in this state.
    driverSession = null;
    this.executorMemory = config.getSparkExecutorMemory();
    this.driverMemory = config.getSparkDriverMemory();
  }

  public String getRequestID() {
    return requestID;
  }

  public String getUserID() {
    return userID;
  }

  public Session getClientSession() {
    return clientSession;
  }

  public Session getDriverSession() {
    return driverSession;
  }

  public boolean isReuseSparkContext() {
    return reuseSparkContext;
  }

  public void setDriverSession( Session driverSession ) {
    this.driverSession = driverSession;
  }

  public ExecutionRequest getExecutionRequest() {
    return executionRequest;
  }

  public int getCores() {
    return driverCores;
  }

  public String getDriverMemory() {
    return driverMemory;
  }

  public String getExecutorMemory() {
    return executorMemory;
  }

}
