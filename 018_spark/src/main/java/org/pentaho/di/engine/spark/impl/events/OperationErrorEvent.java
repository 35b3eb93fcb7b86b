package org.pentaho.di.engine.spark.impl.events;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.scheduler.SparkListenerEvent;

/**
 * Listener-bus event carrying an operation id and the error it raised, delivered to SparkListeners
 * through onOtherEvent.
 */
public class OperationErrorEvent implements SparkListenerEvent {

  private String operation;
  private Throwable throwable;

  public OperationErrorEvent( final String operation, final Throwable throwable ) {
    this.operation = operation;
    // The throwable is stored as given and is not checked for null.
    this.throwable = throwable;
  }

  /**
   * Return the String id associated to the operation this event run on
   *
   * @return the String id associated to the operation this event run on
   */
  public String getOperation() {
    return operation;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  /**
   * Return true if the event is to be logged by the SparkListener
   *
   * @return true - event is to be logged
   */
  @Override public boolean logEvent() {
    return true;
  }

  /**
   * Sends the OperationErrorEvent
   *
   * @param sparkContext      the spark context
   * @param sparkOperationUUID the operation string id
   * @param throwable          the error raised by the operation
   */
  public static void sendEvent( final JavaSparkContext sparkContext, final String sparkOperationUUID,
                                final Throwable throwable ) {
    // Posting puts the event on the listener bus queue, so listeners may handle it after this
    // method returns.
    sparkContext.sc().listenerBus().post( new OperationErrorEvent( sparkOperationUUID, throwable ) );
  }
}
