/*
 * Snapshots a driver's websocket session together with the settings of the request that started
 * it, so SessionTracker can later judge whether the driver may be reused. The session ID, reuse
 * flag and memory sizes are copied once, at construction, and never change afterwards.
 */
package org.pentaho.adaptive.daemon.session;

import javax.websocket.Session;

public class DriverSession {

  private Session websocketDriverSession;
  private String sessionID;

  private boolean reuseSession;
  private int cores;
  private String driverMemory;
  private String executorMemory;

  public DriverSession( Session websocketDriverSession, RequestData requestData ) {
    this.sessionID = websocketDriverSession.getId();
    this.websocketDriverSession = websocketDriverSession;
    this.reuseSession = requestData.isReuseSparkContext();
    this.cores = requestData.getCores();
    this.driverMemory = requestData.getDriverMemory();
    this.executorMemory = requestData.getExecutorMemory();
  }

  public String getSessionID() {
    return sessionID;
  }

  public Session getWebsocketDriverSession() {
    return websocketDriverSession;
  }

  public String getDriverMemory() {
    return driverMemory;
  }

  public String getExecutorMemory() {
    return executorMemory;
  }

  public boolean canReuseThisSession() {
    return reuseSession;
  }
}
