/*
 * Unchecked exception for Spark engine failures, with constructors for a message, a cause, or
 * both.
 */
package org.pentaho.di.engine.spark.api;

public class SparkEngineException extends RuntimeException {
  public SparkEngineException( String message ) {
    super( message );
  }

  public SparkEngineException( String message, Throwable cause ) {
    super( message, cause );
  }

  public SparkEngineException( Throwable cause ) {
    super( cause );
  }
}
