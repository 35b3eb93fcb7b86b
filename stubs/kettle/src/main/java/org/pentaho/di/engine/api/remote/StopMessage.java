// Stand-in for the host's engine API: end of a remote run, or a request to stop it. A client's stop
// carries no request id; the driver's answer to a stop it could not do has status FAILED.
package org.pentaho.di.engine.api.remote;

public class StopMessage implements Message {

  private static final long serialVersionUID = 2391054337150283402L;

  public enum Status {
    SUCCESS, FAILED, SESSION_KILLED
  }

  private final String requestUUID;
  private final String reasonPhrase;
  private final Status status;

  public StopMessage( String reasonPhrase ) {
    this( null, reasonPhrase, Status.SUCCESS );
  }

  public StopMessage( String reasonPhrase, Status status ) {
    this( null, reasonPhrase, status );
  }

  public StopMessage( String requestUUID, String reasonPhrase ) {
    this( requestUUID, reasonPhrase, Status.SUCCESS );
  }

  public StopMessage( String requestUUID, String reasonPhrase, Status status ) {
    this.requestUUID = requestUUID;
    this.reasonPhrase = reasonPhrase;
    this.status = status;
  }

  public String getRequestUUID() {
    return requestUUID;
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }

  public Status getStatus() {
    return status;
  }

  public boolean operationFailed() {
    return status == Status.FAILED;
  }

  @Override public String toString() {
    return "StopMessage{" + requestUUID + ", " + reasonPhrase + ", " + status + "}";
  }
}
