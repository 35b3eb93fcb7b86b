package org.pentaho.adaptive.daemon.spark;

/**
 * @see RuntimeException
 */
public class DaemonException extends RuntimeException {

  /**
   * @param message the exception message.
   * @param cause   the cause.
   * @see RuntimeException#RuntimeException(String, Throwable)
   */
  public DaemonException( final String message, final Throwable cause ) {
    super( message, cause );
  }

}
