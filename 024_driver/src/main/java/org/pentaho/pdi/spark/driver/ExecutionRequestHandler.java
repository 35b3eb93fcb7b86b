/*
 * Runs one remote execution request on the driver's engine and streams its progress over a
 * websocket session. The constructor sets the driver's user id and records whether this request
 * may allow driver shutdown, which is when it does not reuse the Spark context. execute prepares a
 * context from the request and subscribes to status, log and metrics events for the transformation
 * and its operations, plus log and metrics events of sub-transformations created while it runs. It
 * then blocks on the result. Each event is wrapped with a RemoteSource (request id, model type,
 * element id) and sent as it arrives, and finalize ends the run with a StopMessage. cancelReason,
 * set from outside, changes how errors are handled and reported.
 */
package org.pentaho.pdi.spark.driver;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.websocket.EncodeException;
import javax.websocket.Session;

import org.mortbay.log.Log;
import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.ExecutionResult;
import org.pentaho.di.engine.api.events.ErrorEvent;
import org.pentaho.di.engine.api.events.LogEvent;
import org.pentaho.di.engine.api.events.MetricsEvent;
import org.pentaho.di.engine.api.events.PDIEvent;
import org.pentaho.di.engine.api.events.StatusEvent;
import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.model.ModelType;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.remote.ExecutionRequest;
import org.pentaho.di.engine.api.remote.RemoteSource;
import org.pentaho.di.engine.api.remote.StopMessage;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.api.reporting.LogLevel;
import org.pentaho.di.engine.api.reporting.Metrics;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.api.reporting.SubTransCreation;
import org.pentaho.di.engine.model.ActingPrincipal;
import org.pentaho.di.i18n.BaseMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionRequestHandler implements RequestHandler {
  /**
   * The class whose message bundle BaseMessages uses for every message key in this file.
   */
  private static Class<?> PKG = ExecutionRequestHandler.class;
  private static final Logger LOG = LoggerFactory.getLogger( ExecutionRequestHandler.class );

  private static final String FNL_EXEC_REQ = "ExecutionRequestHandler.FinalizingExecution";
  private static final String TRSF_EXEC_ERROR = "ExecutionRequestHandler.TransformationExecutionError";
  private static final String OPERATION_ERROR = "ExecutionRequestHandler.OperationError";
  private static final String LST_DAEMON_SRV_SESS_STP_MSG_LST =
    "ExecutionRequestHandler.DaemonServerSessionMessagesLost";
  private static final String FLD_CLS_SPARK = "ExecutionRequestHandler.ErrorFinalizingExecution";
  private static final String LST_DAEMON_SRV_SESS_EVENT_LST =
    "ExecutionRequestHandler.DaemonServerEventLost";
  private static final String CLOSING_DRIVER_SESSION = "ExecutionRequestHandler.ClosingDriver";

  /**
   * Message keys for the close reason in the StopMessage: success and generic failure.
   */
  static final String TRANSF_COMPLETE_SUC = "ExecutionRequestHandler.TransformationCompleteSuccessfully";
  static final String TRANSF_FAILED = "ExecutionRequestHandler.ErrorExecuting";
  /**
   * The user id used when proxying is disabled or the principal is missing, anonymous or has an
   * empty name.
   */
  static final String ANONYMOUS_USER = "ANONYMOUS_USER";

  /**
   * Builds the event sent to the client from its source and payload; constructor references such
   * as StatusEvent::new fit this shape.
   */
  @FunctionalInterface
  interface EventFactory<T extends Serializable> {
    PDIEvent apply( RemoteSource remoteSource, T event );
  }

  private ExecutionRequest executionRequest;
  private SparkContextDriver sparkContextDriver;
  private Session session;
  private ExecutionContext execContext;
  /**
   * Null means not cancelled; once set, error callbacks only log at debug level, and a failed run
   * reports this text as its close reason.
   */
  private String cancelReason = null;
  /**
   * Set by finalize after both success and failure; it does not mean the session has been closed.
   */
  private boolean finished = false;


  // More than one request handler can share the same session so set this field to control for closing the session.
  private boolean closeSessionAtEnd;

  ExecutionRequestHandler( SparkContextDriver sparkContextDriver, Session session, ExecutionRequest executionRequest ) {
    this.sparkContextDriver = sparkContextDriver;
    this.session = session;
    this.executionRequest = executionRequest;
    // True only when the request does not reuse the Spark context; only then does execute unlock
    // driver shutdown.
    this.closeSessionAtEnd = !executionRequest.isToReuseSparkContext();
    // The user id is resolved once, here, before execute runs.
    sparkContextDriver.setUserId( getUserId( executionRequest.getActingPrincipal() ) );
  }

  @Override
  public void execute() {
    Transformation transformation = this.executionRequest.getTransformation();
    Engine engine = sparkContextDriver.getEngine();
    // Every step below acts on the returned context, so prepare must come first.
    execContext = engine.prepare( transformation );

    execContext.setLoggingLogLevel( executionRequest.getLoggingLogLevel() );
    execContext.setActingPrincipal( executionRequest.getActingPrincipal() );
    execContext.setParameters( executionRequest.getParameters() );
    execContext.setEnvironment( executionRequest.getEnvironment() );

    // The listeners are registered before execute is called on the context, so events from the
    // start of the run already have subscribers.
    subscribeToEvents( execContext, transformation, session );

    try {
      // get blocks this thread until the run ends; a failure inside the run arrives as an
      // ExecutionException.
      ExecutionResult result = execContext.execute().get();
      // On success the StopMessage is sent first; the data event report goes only to the local
      // log.
      finalize( false );
      LOG.info( result.getDataEventReport().toString() );
    } catch ( ExecutionException | InterruptedException | RuntimeException e ) {
      // Every failure, including a cancelled run, ends here; finalize picks the close reason from
      // cancelReason.
      finalize( true );
    } finally {
      // Runs after success or failure, so the driver always learns that this request has ended.
      sparkContextDriver.finishedExecutingRequest( this.executionRequest.getRequestId() );
      if ( closeSessionAtEnd ) {
        Log.info( BaseMessages.getString( PKG, CLOSING_DRIVER_SESSION ) );

        // execution is done, allow the driver to shut down
        sparkContextDriver.unlockShutDown();
      }

    }
  }

  @Override
  public String getRequestId() {
    return this.executionRequest.getRequestId();
  }

  public Principal getActingPrincipal() {
    return this.executionRequest.getActingPrincipal();
  }

  private void subscribeToEvents( ExecutionContext execContext, Transformation transformation,
                                  Session session ) {
    // A one-element list lets the transformation go through the same per-element helper as the
    // operations.
    List<LogicalModelElement> trans = Collections.singletonList( transformation );

    subscribe( execContext, session, Status.class, ModelType.TRANSFORMATION, trans, StatusEvent::new );
    subscribe( execContext, session, LogEntry.class, ModelType.TRANSFORMATION, trans, LogEvent::new );

    // The copy gives a List<LogicalModelElement>, the element type the helper takes.
    List<LogicalModelElement> ops = new ArrayList<>( transformation.getOperations() );
    subscribe( execContext, session, Status.class, ModelType.OPERATION, ops, StatusEvent::new );
    subscribe( execContext, session, LogEntry.class, ModelType.OPERATION, ops, LogEvent::new );
    // Operations also get metrics; the transformation level has no metrics subscription.
    subscribe( execContext, session, Metrics.class, ModelType.OPERATION, ops, MetricsEvent::new );

    // Sub-transformations exist only at runtime, so their listeners are attached when a
    // SubTransCreation event arrives, on the child's own context.
    ops.forEach( element ->
      execContext.subscribe(
        element,
        SubTransCreation.class,
        s -> {
          ExecutionContext subTransContext = s.getContext();
          Transformation subTrans = s.getTransformation();
          // The child context takes the parent's log level, so sub-transformation logs are
          // filtered the same way.
          subTransContext.setLoggingLogLevel( execContext.getLoggingLogLevel() );
          List<LogicalModelElement> subTransOps = new ArrayList<>( subTrans.getOperations() );

          // Because this uses ModelType.TRANSFORMATION, an error on a sub-transformation's log
          // stream reaches fail() and fails the whole run, while its operation errors are only
          // logged; sub-transformations get no status subscription.
          subscribe( subTransContext, session, LogEntry.class, ModelType.TRANSFORMATION,
                     Collections.singletonList( subTrans ), LogEvent::new );
          subscribe( subTransContext, session, LogEntry.class, ModelType.OPERATION, subTransOps,
                     LogEvent::new );
          subscribe( subTransContext, session, Metrics.class, ModelType.OPERATION, subTransOps,
                     MetricsEvent::new );
        }
      )
    );
  }

  private <T extends Serializable> void subscribe( ExecutionContext execContext,
                                                   Session session,
                                                   Class<T> eventType,
                                                   ModelType modelType,
                                                   List<LogicalModelElement> elements,
                                                   EventFactory<T> eventFactory ) {
    // There is one subscription per element, and each passes its own modelType to handleError for
    // error routing.
    elements.forEach( element -> execContext.subscribe( element, eventType, s -> {
        try {
          // When the session is null or closed, the event is dropped and only its type name is
          // logged.
          if ( session != null && session.isOpen() ) {
            session.getBasicRemote().sendObject( eventFactory
                                                   .apply( new RemoteSource(
                                                             executionRequest.getRequestId(),
                                                             modelType,
                                                             element.getId() ),
                                                           ( eventType == LogEntry.class )
                                                           ? convertLogEntryToGenericException( (LogEntry) s )
                                                           : s ) );
          } else {
            LOG.info( BaseMessages.getString( PKG,
                                              LST_DAEMON_SRV_SESS_EVENT_LST,
                                              eventType.getName() ) );
          }
        } catch ( IOException | EncodeException e ) {
          // A send failure is rethrown unchecked from inside the engine's listener.
          throw new RuntimeException( e );
        }
      },
      throwable -> handleError( throwable, modelType ) // consumer for throwable
    ) );
  }

  /**
   * Returns the same entry when it is null or has no throwable; otherwise it builds a copy with
   * the same message, level, timestamp and extras, and with the throwable wrapped by
   * genericException.
   */
  private <T extends Serializable> T convertLogEntryToGenericException( LogEntry logEntry ) {
    if ( logEntry != null && logEntry.getThrowable() != null ) {
      return (T) LogEntry.LogEntryBuilder.aLogEntry()
        .withMessage( logEntry.getMessage() )
        .withLogLevel( logEntry.getLogLogLevel() )
        .withTimestamp( logEntry.getTimestamp() )
        .withExtras( logEntry.getExtras() ).withThrowable(
          genericException( logEntry.getThrowable() ) ).build();
    } else {
      return (T) logEntry;
    }
  }

  private void handleError( Throwable throwable, ModelType modelType ) {
    // Cancellation is checked first, so once cancelReason is set, even transformation errors no
    // longer call fail().
    if ( cancelReason != null ) { // suppress errors if we know this is due to cancellation
      LOG.debug( BaseMessages.getString( PKG, OPERATION_ERROR ) );
    } else if ( modelType
      == ModelType.TRANSFORMATION ) { // only transformation errors fail the execution, operation errors are logged
      // For example, an error on a Status stream for the transformation fails the run, while the
      // same error on an operation's stream is only logged below.
      fail( throwable );
    } else {
      LOG.error( BaseMessages.getString( PKG, OPERATION_ERROR ), throwable );
    }
  }

  private void fail( Throwable throwable ) {
    try {
      // The error is logged locally before the client is notified, so it is recorded even when the
      // session is closed.
      LOG.error( BaseMessages.getString( PKG, TRSF_EXEC_ERROR ), throwable );
      if ( session != null && session.isOpen() ) {
        LogEntry logEntry =
          LogEntry.LogEntryBuilder.aLogEntry()
            .withMessage( throwable.getMessage() )
            .withLogLevel( LogLevel.ERROR )
            .withTimestamp( new Date() )
            .withThrowable( genericException( throwable ) )
            .build();
        // A RemoteSource with a null element id ties the error to the transformation as a whole.
        session.getBasicRemote().sendObject(
          new ErrorEvent( new RemoteSource( executionRequest.getRequestId(), ModelType.TRANSFORMATION, null ),
                          logEntry ) );

      } else {
        LOG.info( BaseMessages.getString( PKG, LST_DAEMON_SRV_SESS_EVENT_LST, ErrorEvent
          .class.getName() ) );
      }
    } catch ( IOException | EncodeException e ) {
      throw new RuntimeException( e );
    }
  }

  private org.pentaho.di.engine.api.remote.ExecutionException genericException( Throwable throwable ) {
    // An existing API ExecutionException is returned as it is rather than wrapped again; any other
    // throwable becomes the cause of a new one.
    return ( throwable
      instanceof org.pentaho.di.engine.api.remote.ExecutionException )
      ? (org.pentaho.di.engine.api.remote.ExecutionException) throwable
      : new org.pentaho.di.engine.api.remote.ExecutionException( throwable );
  }

  private void finalize( boolean error ) {
    LOG.debug( BaseMessages.getString( PKG, FNL_EXEC_REQ ) );

    // The flag is set before sending, so it is true even when the StopMessage cannot be delivered.
    this.finished = true;

    try {
      if ( session != null && session.isOpen() ) {
        // Success gives the complete message; an error gives cancelReason when set, and otherwise
        // the generic failure message.
        String closeReason = error ? ( ( cancelReason != null ) ? cancelReason : BaseMessages
          .getString( PKG, TRANSF_FAILED ) ) : BaseMessages
          .getString( PKG, TRANSF_COMPLETE_SUC );
        session.getBasicRemote().sendObject( new StopMessage( executionRequest.getRequestId(), closeReason ) );
      } else {
        LOG.error( BaseMessages.getString( PKG, LST_DAEMON_SRV_SESS_STP_MSG_LST ) );
      }
    } catch ( Exception e ) {
      // log and discard
      LOG.warn( BaseMessages.getString( PKG, FLD_CLS_SPARK ), e );
    }
  }

  private String getUserId( Principal actingPrincipal ) {
    // For example, with proxying enabled and a principal named "etl", the user id is "etl"; if
    // proxying is disabled, it stays ANONYMOUS_USER whatever the name.
    String userId = ANONYMOUS_USER;
    if ( !sparkContextDriver.isDisableProxyUser() && ( actingPrincipal != null ) && !( ActingPrincipal.ANONYMOUS
      .equals( actingPrincipal ) ) && !( Strings.isNullOrEmpty( actingPrincipal.getName() ) ) ) {
      userId = actingPrincipal.getName();
    }
    return userId;
  }

  /**
   * A non-null reason set before the run fails becomes its close reason and silences error
   * handling from then on.
   */
  public void setCancelReason( String s ) {
    this.cancelReason = s;
  }

  /**
   * Null until execute has prepared the context.
   */
  public ExecutionContext getExecutionContext() {
    return execContext;
  }

  public boolean isFinished() {
    return finished;
  }
}
