// Stand-in for the host's engine API: a driver tells the daemon that its session ends.
package org.pentaho.di.engine.api.remote;

public class DriverSessionClosed implements Message {

  private static final long serialVersionUID = -1630862458318950291L;

  private final String userId;
  private final String reason;

  public DriverSessionClosed( String userId, String reason ) {
    this.userId = userId;
    this.reason = reason;
  }

  public String getUserId() {
    return userId;
  }

  public String getReason() {
    return reason;
  }
}
