package org.pentaho.di.engine.spark.impl.events;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.scheduler.SparkListenerEvent;

/**
 * Listener-bus event carrying an operation id; SparkListeners receive custom events like this one
 * through onOtherEvent.
 */
public class FinalOperationEvent implements SparkListenerEvent {

  private String operation;

  public FinalOperationEvent( final String operation ) {
    this.operation = operation;
  }

  /**
   * Return the String id associated to the operation this event run on
   *
   * @return the String id associated to the operation this event run on
   */
  public String getOperation() {
    return operation;
  }

  /**
   * Return true if the event is to be logged by the SparkListener
   *
   * @return true - event is to be logged
   */
  @Override public boolean logEvent() {
    // Returning true also writes the event to the Spark event log when that log is enabled.
    return true;
  }

  /**
   * Sends the FinalOperationEvent
   *
   * @param sparkContext      the spark context
   * @param sparkOperationUUID the operation string id
   */
  public static void sendEvent( final JavaSparkContext sparkContext, final String sparkOperationUUID ) {
    // Posting puts the event on the listener bus queue, so listeners may handle it after this
    // method returns.
    sparkContext.sc().listenerBus().post( new FinalOperationEvent( sparkOperationUUID ) );
  }
}
