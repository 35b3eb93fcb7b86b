// Stand-in for the host's engine API: a serializable copy of an error (class name, message and
// stack of the cause), so that errors of any class can cross the web socket.
package org.pentaho.di.engine.api.remote;

public class ExecutionException extends RuntimeException {

  private static final long serialVersionUID = -2896714386215497318L;

  public ExecutionException( Throwable cause ) {
    super( cause.getClass().getName() + ": " + cause.getMessage() );
    setStackTrace( cause.getStackTrace() );
    if ( cause.getCause() != null && cause.getCause() != cause ) {
      initCause( new ExecutionException( cause.getCause() ) );
    }
  }
}
