// Stand-in for the host's engine API: a started driver asks the daemon for the request it runs.
package org.pentaho.di.engine.api.remote;

public class ExecutionFetchRequest implements Message {

  private static final long serialVersionUID = 4127369470137602591L;

  private final String requestId;

  public ExecutionFetchRequest( String requestId ) {
    this.requestId = requestId;
  }

  public String getRequestId() {
    return requestId;
  }
}
