/*
 * Handles a request to stop a running transformation on the driver. execute looks up the execution
 * handler registered under the stop message's request id. stopExecution then repeatedly asks that
 * handler's context to stop, sleeping between tries, until it reports finished or the attempts run
 * out. Only a failed or impossible stop is answered over the websocket, and either way the driver
 * is told that this stop request is done.
 */
package org.pentaho.pdi.spark.driver;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.websocket.EncodeException;
import javax.websocket.Session;

import org.pentaho.di.engine.api.remote.StopMessage;
import org.pentaho.di.i18n.BaseMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopMessageRequestHandler implements RequestHandler {

  private static Class<?> PKG = StopMessageRequestHandler.class;

  private static final Logger LOG = LoggerFactory.getLogger(
      StopMessageRequestHandler.PKG );
  private static final String ERROR_MSG_RET = "StopMessageRequestHandler.ErrorSendingStopResultBack";
  private static final String CANCEL_ATTEMPT = "StopMessageRequestHandler.AttemptStopResult";
  private static final String SUCCESS = "StopMessageRequestHandler.Successfully";
  private static final String FAILED = "StopMessageRequestHandler.Unsuccessfully";

  private static final String CANCEL_INTERRUPTED =
      "StopMessageRequestHandler.InterruptedWhileCancelExecution";
  static final String TRANSF_NOT_FOUND = "StopMessageRequestHandler.TransformationNotFound";
  static final String STOP_WASN_T_SUCCESSFUL = "StopMessageRequestHandler.StopWasntSuccessful";

  private static final int SLEEP_TIME_MS = 2000;
  /**
   * With 2000 ms between tries, a stop waits at most about 10 seconds before giving up.
   */
  static final int CANCEL_MAX_ATTEMPTS = 5;
  static final String SUFFIX = "_STOP";

  private String requestUUID;
  private SparkContextDriver sparkContextDriver;
  private Session session;
  private String reasonPhrase;
  private String executionRequestUUID;

  StopMessageRequestHandler( SparkContextDriver sparkContextDriver, Session session,
                             StopMessage stopMessage ) {
    // stopMessage.getRequestUUID() is the id of the request to cancel, so this handler
    // gets its own id with a suffix
    this.requestUUID = stopMessage.getRequestUUID() + SUFFIX;
    this.sparkContextDriver = sparkContextDriver;
    this.session = session;
    this.reasonPhrase = stopMessage.getReasonPhrase();
    // Identifies the execution to cancel; the driver looks up its handler by this id.
    this.executionRequestUUID = stopMessage.getRequestUUID();
  }

  @Override public String getRequestId() {
    return this.requestUUID;
  }

  @Override public void execute() { // NOSONAR
    // This is for the transformation stop command.
    try {
      boolean success = false;
      // The cast assumes the id belongs to an execution handler; an id with no registered handler
      // gives null, which leads to the not-found reply.
      ExecutionRequestHandler requestHandler =
        (ExecutionRequestHandler) sparkContextDriver.getRequestHandler( executionRequestUUID );
      if ( requestHandler != null ) {
        success = stopExecution( requestHandler );
      }
      // On success nothing is sent from here.
      if ( !success ) {
        // A missing or closed session means the failure goes unreported.
        if ( ( session != null ) && ( session.isOpen() ) ) {
          // this means that the transformation couldn't be stopped
          session.getBasicRemote().sendObject(
                  new StopMessage(
                          executionRequestUUID,
                          ( ( requestHandler != null )
                                  ? BaseMessages.getString( PKG,
                                          STOP_WASN_T_SUCCESSFUL )
                                  : BaseMessages.getString( PKG, TRANSF_NOT_FOUND ) ),
                          StopMessage.Status.FAILED ) );

        }
      }
    } catch ( IOException | EncodeException e ) {
      LOG.error( BaseMessages.getString( PKG, ERROR_MSG_RET ), e );
    } finally {
      // Runs on every path, including an interruption rethrown from stopExecution, and uses the
      // suffixed id under which this handler is known to the driver.
      sparkContextDriver.finishedExecutingRequest( this.requestUUID );
    }
  }

  private boolean stopExecution( ExecutionRequestHandler requestHandler ) {
    requestHandler.setCancelReason( reasonPhrase );
    int attempts = 0;

    // Each pass asks the context to stop, skipping the call while the context is null, then sleeps
    // only if the run is not yet finished; e.g. a run that finishes after the second stop call
    // returns true after a single 2000 ms sleep.
    while ( attempts < CANCEL_MAX_ATTEMPTS && !requestHandler.isFinished() ) {
      if ( requestHandler.getExecutionContext() != null ) {
        requestHandler.getExecutionContext().stopTransformation();
      }

      if ( !requestHandler.isFinished() ) {
        try {
          TimeUnit.MILLISECONDS.sleep( SLEEP_TIME_MS );
        } catch ( InterruptedException e ) {
          LOG.error( BaseMessages.getString( PKG, CANCEL_INTERRUPTED ), e );
          // An interruption aborts the whole stop as an unchecked exception, which execute does
          // not catch.
          throw new RuntimeException( e );
        }
      }
      attempts++;
    }
    LOG.info( BaseMessages.getString( PKG, CANCEL_ATTEMPT,
            requestHandler.isFinished() ? BaseMessages.getString( PKG, SUCCESS ) :
                    BaseMessages.getString( PKG, FAILED ) ) );

    return requestHandler.isFinished();
  }
}
