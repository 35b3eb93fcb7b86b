/*
 * Brokers websocket traffic between client sessions that submit executions and driver sessions
 * opened by Spark drivers. A client's ExecutionRequest is cached in sessionTracker and is then
 * either sent straight to an open driver session for the same principal or starts a new Spark
 * launch. A newly launched driver sends an ExecutionFetchRequest to collect the cached request,
 * which also releases the client's latch. PDI events from a driver are relayed to the client
 * session matched by request id, and stop messages flow both ways. Per-session state lives in each
 * Session's user properties, and sends to a session happen while synchronized on that Session
 * object.
 */
package org.pentaho.adaptive.daemon.spark;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.CloseReason;
import javax.websocket.EncodeException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.spark.launcher.SparkAppHandle;
import org.pentaho.adaptive.daemon.ApplicationProperties;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.pentaho.adaptive.daemon.config.SpringBootConfigurator;
import org.pentaho.adaptive.daemon.session.RequestData;
import org.pentaho.adaptive.daemon.session.SessionHelper;
import org.pentaho.adaptive.daemon.session.SessionTracker;
import org.pentaho.adaptive.daemon.validation.ValidatorHelper;
import org.pentaho.di.engine.api.events.ErrorEvent;
import org.pentaho.di.engine.api.events.LogEvent;
import org.pentaho.di.engine.api.events.MetricsEvent;
import org.pentaho.di.engine.api.events.PDIEvent;
import org.pentaho.di.engine.api.events.StatusEvent;
import org.pentaho.di.engine.api.remote.DriverSessionClosed;
import org.pentaho.di.engine.api.remote.ExecutionFetchRequest;
import org.pentaho.di.engine.api.remote.ExecutionRequest;
import org.pentaho.di.engine.api.remote.Message;
import org.pentaho.di.engine.api.remote.MessageDecoder;
import org.pentaho.di.engine.api.remote.MessageEncoder;
import org.pentaho.di.engine.api.remote.RemoteSource;
import org.pentaho.di.engine.api.remote.StopMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ServerEndpoint(
    value = "/execution",
    decoders = MessageDecoder.class,
    encoders = MessageEncoder.class,
    configurator = SpringBootConfigurator.class
)
public class RequestServerEndpoint {
  private Logger LOG = LoggerFactory.getLogger( RequestServerEndpoint.class );
  
  private static final MessageLoader MESSAGE_LOADER = new MessageLoader( RequestServerEndpoint.class );
  /**
   * Keys into Session.getUserProperties(). REQUEST_UUID is set on client sessions and USER_ID on
   * driver sessions, and onClose uses whichever is present to tell the two kinds apart.
   */
  private static final String REQUEST_UUID = "REQUEST_UUID";
  private static final String USER_ID = "USER_IDENTIFICATION";
  /**
   * Both flag keys hold AtomicBoolean values created in initParameters; getAndSet depends on them
   * already being there.
   */
  private static final String CLIENT_LOST_FIRST_MSG_LOGGED = "CLIENT_LOST_FIRST_MSG_LOGGED";
  private static final String STOP_ALREADY_SENT_TO_CLIENT = "STOP_ALREADY_SENT_TO_CLIENT";
  /**
   * Holds the SparkAppHandle stored on the client session whose request caused a launch;
   * hardStopSpark reads it.
   */
  private static final String SPARK_HANDLER = "SPARK_APP_ HANDLE";
  /**
   * Holds the one-count latch that a client session waits on until its driver connects.
   */
  private static final String DRIVER_SESSION_CONNECTED_SIGNAL = "DRIVER_SESSION_CONNECTED_SIGNAL";
  
  /**
   * Message keys resolved through MESSAGE_LOADER. The resolved text of CON_RST_PEER is also
   * compared with an exception message in onError, so that branch matches only when the two
   * strings are equal.
   */
  private static final String CON_RST_PEER = "RequestServerEndpoint.ConnectionResetByPeer";
  private static final String SPARK_SESSION_KILLED_MSG = "RequestServerEndpoint.SparkSessionKilled";
  private static final String DRIVER_SESSION_TIMEOUT = "RequestServerEndpoint.DriverSessionExpired";
  private static final String EXECUTION_ALREADY_FINISHED = "RequestServerEndpoint.ExecutionAlreadyFinished";
  private static final String UNABLE_T_SEND_STOP = "RequestServerEndpoint.UnableToSendStopMsgToDriver";
  private static final String DRV_SESS_TOUT_ERROR = "RequestServerEndpoint.DriverSessionTimeoutError";
  private static final String DRV_STB_CON_ET = "RequestServerEndpoint.DriverEstablishedConnection";
  private static final String DRV_STB_TOUT_EXP = "RequestServerEndpoint.DriverSessionTimeoutExpired";
  private static final String ST_DRV_SESS_MNT = "RequestServerEndpoint.StartingDriverSessionMonitor";
  private static final String UNB_STP_MSG_AFT_SESS_KLD = "RequestServerEndpoint.UnableToSendStopMessageToClientSessionKilled";
  private static final String UNB_STP_MSG_AFT_ERROR_RUN_SPARK = "RequestServerEndpoint.UnableToSendStopMessageToClientErrorRunSpark";
  private static final String UNX_ERR_RUN_SPARK_JOB = "RequestServerEndpoint.UnexpectedErrorRunningSpark";
  private static final String UNX_ERR_PRC_DRV_REQ = "RequestServerEndpoint.UnexpectedErrorProcessingDriverReq";
  private static final String UNX_ERR_PRC_GNR_MSG = "RequestServerEndpoint.UnexpectedErrorProcessingEventMsg";
  private static final String UNX_ERR_PRC_STP_MSG = "RequestServerEndpoint.UnexpectedErrorProcessingStopMsg";
  private static final String ERROR_RUN_SPARK = "RequestServerEndpoint.ErrorRunningSpark";

  private static final String RCV_REQ_MSG = "RequestServerEndpoint.ReceivedRequestMsg";
  private static final String RCV_DRV_SESS_CLSD = "RequestServerEndpoint.ReceivedDriverSessionClosedMessage";
  private static final String RCV_STP_MSG_CLT = "RequestServerEndpoint.ReceivedStopFromClient";
  private static final String RCV_STP_MSG_DRV = "RequestServerEndpoint.ReceivedStopFromDriver";
  private static final String UNB_FWD_STP_MSG = "RequestServerEndpoint.UnableToForwardStopMessage";
  private static final String CLT_SESS_CLSD_NO_FWD_STP_MSG = "RequestServerEndpoint.ClientSessionAlreadyCloseStopWasntSentToClient";
  private static final String FND_TRANSF = "RequestServerEndpoint.FoundTransformation";
  private static final String RLS_DRV_SESS_MNT = "RequestServerEndpoint.ReleasingDriverSessionMonitor";
  private static final String RCV_DRV_FTCH_MSG = "RequestServerEndpoint.ReceivedDriverFetchMessage";
  private static final String RQST_MSG_NOT_FOUND = "RequestServerEndpoint.RequestMessageNotFound";
  private static final String CLT_SESSION_NOT_FOUND = "RequestServerEndpoint.ClientSessionNotFound";
  private static final String CLT_SESS_LST_EVENT_LST = "RequestServerEndpoint.ClientSessionWasLostEventWasntSent";
  private static final String CLT_SESS_LST_ALL_EVENT_LST = "RequestServerEndpoint.ClientSessionLostAllEventsNotSent";
  private static final String REQ_ID = "RequestServerEndpoint.requestID";
  private static final String HDL_PDI_EVENT = "RequestServerEndpoint.handlePDIEvent";
  private static final String WBSCK_EXCPT = "RequestServerEndpoint.WebsocketException";
  private static final String LST_CLT_CON = "RequestServerEndpoint.LostConnectionWithClient";
  private static final String SESS_CLSD_ABRUPTLY = "RequestServerEndpoint.SessionClosedAbruptly";
  private static final String ERROR_CLS_SESS = "RequestServerEndpoint.ErrorClosingSession";
  private static final String SESS_CLSD_REASON = "RequestServerEndpoint.SessionClosedReason";
  private static final String WAIT_DRIVER_2_SEND_STP_MSG = "RequestServerEndpoint.SessionWaitingForDriverInitToSendStopMessage";
  private static final String FINISHED_WAIT_DRIVER_2_SEND_STP_MSG = "RequestServerEndpoint.SessionFinishedWaitingFromDriverSendingStop";
  private static final String CONNECTED_MSG = "RequestServerEndpoint.Connected";
  private static final String KILLING_SPARK_DRIVER = "RequestServerEndpoint.KillingSparkDriver";
  
  /**
   * Substring looked for in an IOException cause message in onError.
   */
  private static final String BROKEN_PIPE = "Broken pipe";
  
  @Autowired
  private SparkRunner sparkRunner;
  @Autowired
  private ApplicationProperties config;
  @Autowired
  private SessionTracker sessionTracker;
  
  /**
   * Applies the configured buffer size to both text and binary frames and seeds the two
   * AtomicBoolean flags. This must happen before any getAndSet call on the session, because
   * getAndSet neither checks for null nor creates the flag.
   */
  @OnOpen
  public void onOpen(final Session session){
    LOG.info( MESSAGE_LOADER.get( CONNECTED_MSG, session.getId() ) );
    session.setMaxTextMessageBufferSize( config.getDaemonWebsocketMaxMessageBufferSize() );
    session.setMaxBinaryMessageBufferSize( config.getDaemonWebsocketMaxMessageBufferSize() );
    initParameters( session );
  }

  /**
   * Locks the session so cleanup does not run at the same time as a handler sending on it. Driver
   * sessions are removed from the tracker and their clients notified; client sessions only drop
   * their cached request.
   */
  @OnClose
  public void onClose(final Session session, final CloseReason closeReason){
    synchronized ( session ) {
      LOG.info( MESSAGE_LOADER.get( SESS_CLSD_REASON, session.getId(), closeReason ) );
      String requestUUID = getRequestUUID( session );
      String userID = getUserID( session );
      // USER_ID is written only in handleSparkRequestMessage, on the session that sent the fetch,
      // so its presence marks a driver session.
      if ( userID != null  ) {
        //check if its a driver session to close all its connected client sessions
        closeAllClientSessionsFromDriver( session );
        sessionTracker.removeDriverSession( userID, session.getId() );
      } else if ( requestUUID != null  ) {
        //in case of regular session is gone without sending all the required messages removing from allocated requests
        sessionTracker.removeRequest( getRequestUUID( session ) );
      }
    }
  }

  /**
   * Dispatches on the runtime type of the decoded message. The four event types are relayed to a
   * client, and any other Message type is ignored without logging.
   */
  @OnMessage
  public void onMessage(final Message message, final Session session){   
    if( message instanceof MetricsEvent || message instanceof LogEvent || message instanceof StatusEvent
          || message instanceof ErrorEvent ){
      handlePDIEvent((PDIEvent) message, session );
    } else if ( message instanceof ExecutionRequest ) {
      handleRequestMessage(  (ExecutionRequest) message, session );
    } else if ( message instanceof ExecutionFetchRequest ) {
      handleSparkRequestMessage( (ExecutionFetchRequest) message, session );
    } else if ( message instanceof StopMessage ) {
      handleStopMessage(  (StopMessage) message, session );
    } else if ( message instanceof DriverSessionClosed ) {
      handleDriverSessionClosed(  (DriverSessionClosed) message, session );
    }
  }
  
  /**
   * Called by the container and also directly by the handlers below with caught exceptions. It
   * only logs, except for the EOF case.
   */
  @OnError
  public void onError(final Session session, final Throwable throwable){
    if ( throwable == null ) {
      return;
    }
    // A broken pipe on a session that is already closed is expected after a peer disconnect, so it
    // is logged at info without a stack trace.
    if ( throwable.getCause() != null
          && throwable.getCause() instanceof IOException
          && throwable.getCause().getMessage() != null 
          && throwable.getCause().getMessage().indexOf( BROKEN_PIPE ) >= 0
          && session != null && session.isOpen() == false ) {
      LOG.info( MESSAGE_LOADER.get( ERROR_CLS_SESS, throwable.getCause().getMessage(), session.getId() ) );
    } else if ( throwable instanceof EOFException 
                    && session.isOpen() == true ) {
      // An EOF on a session that is still open is treated as an abrupt driver loss: every client
      // request tied to this session gets a SESSION_KILLED stop.
      LOG.info( MESSAGE_LOADER.get( SESS_CLSD_ABRUPTLY, session.getId() ) );
      closeAllClientSessionsFromDriver( session );
    } else if ( throwable instanceof IOException
        && MESSAGE_LOADER.get( CON_RST_PEER ).equals( throwable.getMessage() ) ) {
      // A connection reset by the peer is logged without a stack trace.
      LOG.error( MESSAGE_LOADER.get( LST_CLT_CON, throwable.getMessage() ) );
    } else {
      // Anything else is logged with its full stack trace.
      LOG.error( MESSAGE_LOADER.get( WBSCK_EXCPT ), throwable );
    }
  }
  
  /**
   * Relays an event from a driver session to the client that owns its request id. If that client
   * is missing or closed, the event is dropped; the first drop is logged at info and later drops
   * at debug, using a flag kept on the sending driver session.
   */
  private void handlePDIEvent(PDIEvent message, Session session){
    //all pdi events goes to the client session if the session was lost we dont need to tell that to spark
    Session clientSession = null;
    try{
      //Fetch request id
      String requestId = ((RemoteSource) message.getSource()).getRequestUUID();
      
      LOG.debug( MESSAGE_LOADER.get( HDL_PDI_EVENT, message, session ) );
      LOG.debug( MESSAGE_LOADER.get( REQ_ID, requestId ) );

      clientSession =  sessionTracker.fetchClientSessionByRequestId( requestId );
      if ( clientSession == null || clientSession.isOpen() == false ) {
        // getAndSet returns the previous value. For example, the first lost event reads false and
        // logs at info while setting true, and the second reads true and logs at debug.
        if ( getAndSet( session, CLIENT_LOST_FIRST_MSG_LOGGED, true ) == false ) {
          //Log that client was lost only for the first lost event
          LOG.info( MESSAGE_LOADER.get( CLT_SESS_LST_ALL_EVENT_LST ) );
        } else {
          //Log each message lost
          LOG.debug( MESSAGE_LOADER.get( CLT_SESS_LST_EVENT_LST, message ) );
        }
      } else {
        // Rechecks isOpen under the lock because the client can close between the unlocked check
        // and acquiring the monitor.
        synchronized( clientSession ) {
          if ( clientSession.isOpen() == false ) {
            //if client session was lost sending it as a warning and we will log just the first lost of the message
            //with INFO log level
            if ( getAndSet( session, CLIENT_LOST_FIRST_MSG_LOGGED, true ) == false ) {
              //Log that client was lost only for the first lost event
              LOG.info( MESSAGE_LOADER.get( CLT_SESS_LST_ALL_EVENT_LST ) );
            } else {
              //Log each message lost
              LOG.debug( MESSAGE_LOADER.get( CLT_SESS_LST_EVENT_LST, message ) );
            }
          } else {
            clientSession.getBasicRemote().sendObject( message );
          }
        }
      }
    }catch (Exception e){
      // Send or lookup failures are not rethrown; they are logged and passed to onError with the
      // client session.
      LOG.warn( MESSAGE_LOADER.get( UNX_ERR_PRC_GNR_MSG, message, session ) );
      onError( clientSession, e );
    }
  }

  /**
   * Handles a driver's request to fetch its work. In order, it tags the driver with a user id,
   * registers it under the request id, releases the client's latch and then sends the cached
   * request. Any failure is wrapped in a RuntimeException.
   */
  private void handleSparkRequestMessage( final ExecutionFetchRequest message, final Session driverSession ) {
    //remove requestMessage from the cache and start the session
    try{
      LOG.info( MESSAGE_LOADER.get( RCV_DRV_FTCH_MSG, driverSession.getId() ) );
      ExecutionRequest requestMessage = sessionTracker.fetchRequestMessageByRequestId( message.getRequestId() );
      if ( requestMessage != null ) {
        
        //Set user id in the driver session
        String user = SessionHelper.getUserId( config, requestMessage.getActingPrincipal() );
        setUserID( user, driverSession );
        
        LOG.info( MESSAGE_LOADER.get( FND_TRANSF, requestMessage.getTransformation().getId() ) );
        sessionTracker.addDriverSession( message.getRequestId(), driverSession );
        //release signaling that session that requested message already is connected
        Session clientSession =  sessionTracker.fetchClientSessionByRequestId( message.getRequestId() );
        if ( clientSession != null) {
          CountDownLatch countDownLatch = getDriverSessionEstablishedSignal( clientSession );
          //should be always not null
          if ( countDownLatch != null ) {
            LOG.info( MESSAGE_LOADER.get( RLS_DRV_SESS_MNT, driverSession.getId() ) );
            // This single countDown releases both the monitor thread and any stopSpark call
            // waiting on the same latch.
            countDownLatch.countDown();
          }
        } else {
          LOG.warn( MESSAGE_LOADER.get( CLT_SESSION_NOT_FOUND, message.getRequestId() ) );
        }
        driverSession.getBasicRemote().sendObject( requestMessage );
      } else {
        LOG.warn( MESSAGE_LOADER.get( RQST_MSG_NOT_FOUND, message.getRequestId() ) );
      }
    }catch (Exception e){
      throw new RuntimeException( MESSAGE_LOADER.get( UNX_ERR_PRC_DRV_REQ ), e );
    }
  }

  /**
   * A stop without a request UUID comes from a client and is forwarded to that client's driver. A
   * stop with one comes from a driver and is forwarded to the client owning that request.
   */
  private void handleStopMessage(StopMessage message, final Session session) {
    //If the message contains request uuid then its coming from a driver session
    if ( message.getRequestUUID() == null ) {
      LOG.info( MESSAGE_LOADER.get( RCV_STP_MSG_CLT ) );
      //coming from client so we send it to driver
      stopSpark( message, session );
    } else {
      LOG.info( MESSAGE_LOADER.get( RCV_STP_MSG_DRV ) );
      RequestData requestData = sessionTracker.getRequestData( message.getRequestUUID() );
      Session clientSession = requestData != null ? requestData.getClientSession() : null;
      //Normally should never happen unless driver session send a double stop
      if ( requestData != null && clientSession != null ) {
        //coming from driver so we send it to client
        clientSession = requestData.getClientSession();
        // The default reuse flag is taken from the request data recorded when the client's request
        // was cached.
        boolean sparkReuse = requestData.isReuseSparkContext();
        //if reuseSparkContext is false and the status is errors kill the driver before sending the message to front end
        if ( sparkReuse == false && message.operationFailed() == true ) {
          LOG.debug( MESSAGE_LOADER.get( KILLING_SPARK_DRIVER ) );
          hardStopSpark( clientSession );
          message = new StopMessage( MESSAGE_LOADER.get( SPARK_SESSION_KILLED_MSG ), StopMessage.Status.SUCCESS );
        }
        try{
          synchronized( clientSession ) {
            if ( clientSession.isOpen() ) {
              clientSession.getBasicRemote().sendObject( message );
              // Setting the flag keeps closeAllClientSessionsFromDriver from later sending this
              // client a second SESSION_KILLED stop.
              getAndSet( clientSession, STOP_ALREADY_SENT_TO_CLIENT, true );
            } else {
              LOG.info( MESSAGE_LOADER.get( CLT_SESS_CLSD_NO_FWD_STP_MSG ) );
            }
          }
        } catch (IOException | EncodeException  e ){
          LOG.info( MESSAGE_LOADER.get( UNB_FWD_STP_MSG ), e );
          //only a warning. doing cleanup in case there is anything else to cleanup
          this.onError( clientSession, e );
        }
      } else {
        LOG.info( MESSAGE_LOADER.get( UNB_FWD_STP_MSG ) );
      }
    }
  }
  
  /**
   * Driver-initiated removal keyed by the user id and session id carried in the message, rather
   * than by the session's stored USER_ID.
   */
  private void handleDriverSessionClosed( final DriverSessionClosed message, final Session session ) {
    LOG.info( MESSAGE_LOADER.get( RCV_DRV_SESS_CLSD, message.getReason() ) );
    sessionTracker.removeDriverSession( message.getUserId(), session.getId() );
  }
  
  /**
   * Handles a client's execution request. It either reuses an open driver session for the same
   * principal or launches Spark and starts a timeout monitor. Any failure ends in a stop message
   * back to the client.
   */
  private void handleRequestMessage( ExecutionRequest message, Session session ) {
    try{
      LOG.info( MESSAGE_LOADER.get( RCV_REQ_MSG ) );
      setRequestUUID( message, session );
      Session driverSession = null;
      //checking if we already have a driverSession to use to avoid opening a new Spark
      if ( message.isToReuseSparkContext() ) {
        driverSession = sessionTracker.getDriverSession( config, message.getActingPrincipal() );
      }
      //adding requestMessage to the cache so we can use later to start the session
      sessionTracker.addRequest( config, session, message );
      boolean msgSent = false;
      if ( driverSession != null && driverSession.isOpen() ) {
        // Checks again under the lock, since the driver session may close after the unlocked
        // isOpen check.
        synchronized ( driverSession ) {
          if ( driverSession.isOpen() ) {
            try {
              //reusing already created spark session we do not need to wait for DRIVER_SESSION_CONNECTED_SIGNAL
              //altering the session key to add this new request id
              sessionTracker.setDriverSession( message.getRequestId(), driverSession );
              driverSession.getBasicRemote().sendObject( message );
              msgSent = true;
            } catch ( IOException | EncodeException e ) {
              // The send failure is passed to onError and then rethrown, which leads to the stop
              // message in the outer catch.
              LOG.warn( MESSAGE_LOADER.get( UNB_STP_MSG_AFT_ERROR_RUN_SPARK ) );
              this.onError( driverSession, e );
              throw new RuntimeException( e );
            }
          }
        }
      } 
      // The latch is created before runSpark, so it already exists when the launched driver's
      // fetch arrives and calls countDown.
      if ( msgSent == false ) {
        setDriverSessionEstablishedSignal( session );
        runSpark( session, message );
        startDriverSessionMonitor( session, getDriverSessionEstablishedSignal( session) );
      }
    } catch (Exception e) {
      // Any failure is reported to the client as a stop and flagged as sent. If even that send
      // fails, the original exception is rethrown.
      try {
        session.getBasicRemote().sendObject( new StopMessage( MESSAGE_LOADER.get( ERROR_RUN_SPARK ) ) );
        getAndSet( session, STOP_ALREADY_SENT_TO_CLIENT, true );
      }  catch (IOException | EncodeException e1) {
        LOG.info( MESSAGE_LOADER.get( UNB_STP_MSG_AFT_ERROR_RUN_SPARK ) );
        throw e;
      }
    }
  }

  /**
   * Launches Spark for the request, stores the handle on the client session and attaches a state
   * listener. Launch errors are logged and rethrown as a RuntimeException, which
   * handleRequestMessage turns into a client stop.
   */
  private void runSpark(final Session session, ExecutionRequest executionRequest) {
    try{
      SparkAppHandle sparkAppHandle = sparkRunner.execute( executionRequest );
      setSparkAppHandle( session, sparkAppHandle );
      SparkAppHandle.Listener statusListener = new SparkAppHandle.Listener() {
        
        // The listener's driver session for this client, found lazily once the driver has
        // connected.
        Session driverSession = null;
        
        @Override
        public void stateChanged( final SparkAppHandle sparkAppHandle ) {
          SparkAppHandle.State state = sparkAppHandle.getState();
          // On KILLED, if a driver session was already found, the handle is killed and every
          // client linked to that driver receives a SESSION_KILLED stop; if none was found, only
          // the log is written.
          if ( state.equals(SparkAppHandle.State.KILLED )) {
            LOG.info( MESSAGE_LOADER.get( SPARK_SESSION_KILLED_MSG ) );
            if ( driverSession != null ) {
              sparkAppHandle.kill();
              closeAllClientSessionsFromDriver( driverSession );
            }
          } else if ( driverSession == null ){
            // Looked up on each non-KILLED state change until the tracker returns a driver session
            // for this client.
            driverSession = sessionTracker.getDriverSession( session );
          }
        }
        
        @Override
        public void infoChanged( final SparkAppHandle sparkAppHandle ) {
        }
      };
      sparkAppHandle.addListener( statusListener );
    } catch (Exception e) {
      LOG.error( MESSAGE_LOADER.get( UNX_ERR_RUN_SPARK_JOB ), e );
      throw new RuntimeException( MESSAGE_LOADER.get( UNX_ERR_RUN_SPARK_JOB ), e );
    }
  }

  /**
   * Sends a SESSION_KILLED stop to each open client linked to the driver session. getAndSet makes
   * the flag check and the marking one atomic step, so a client already flagged as stopped gets no
   * second stop. The flag becomes true even if the session turns out to be closed just after.
   */
  private void closeAllClientSessionsFromDriver( final Session driverSession ) {
    List<RequestData> requestsData = sessionTracker.getRequestsData( driverSession );
    for( RequestData requestData : requestsData ) {
      Session clientSession = requestData.getClientSession();
      //sending message to the client that the session was killed so we know in the stop message handler
      if ( clientSession != null && clientSession.isOpen() ) {
        //When spark driver channel is closed sending a SessionKilled status to send this STOP off immediately without
        //checking in pentaho engine module
        synchronized( clientSession ) {
          try{
            if ( getAndSet( clientSession, STOP_ALREADY_SENT_TO_CLIENT, true) == false && clientSession.isOpen() == true ) {
              clientSession.getBasicRemote().sendObject( new StopMessage( MESSAGE_LOADER.get( SPARK_SESSION_KILLED_MSG ), StopMessage.Status.SESSION_KILLED ) );
            }
          } catch ( IOException | EncodeException e1 ) {
            LOG.warn( MESSAGE_LOADER.get( UNB_STP_MSG_AFT_SESS_KLD ) );
            this.onError( clientSession, e1 );
          }
        }
      }
    }
  }
  
  /**
   * Forwards a client's stop to its driver as a StopMessage carrying the request id. If no open
   * driver or request id is found, or the send fails, the client is told the execution already
   * finished.
   */
  private void stopSpark( final StopMessage message, final Session session) {
    Session driverSession;
    CountDownLatch driverSessionEstablishedSignal;
    // The latch exists only while a launch is waiting for its driver, so a stop sent during
    // startup waits for the connection instead of finding no driver.
    if ( ( driverSessionEstablishedSignal = getDriverSessionEstablishedSignal( session ) ) != null ) {
      //if the signal exists wait for it
      LOG.debug( MESSAGE_LOADER.get( WAIT_DRIVER_2_SEND_STP_MSG, session.getId() ) );
      try {
        // Returns on countDown or after the configured timeout. The result is ignored; the driver
        // lookup below decides what happens, and an interrupt is only logged.
        driverSessionEstablishedSignal.await( ValidatorHelper.getTimeAsMs( config.getDriverSessionTimeout() ), TimeUnit.MILLISECONDS );
      } catch ( InterruptedException e ) {
        LOG.error( MESSAGE_LOADER.get( UNX_ERR_PRC_STP_MSG ), e );
      }
      LOG.debug( MESSAGE_LOADER.get( FINISHED_WAIT_DRIVER_2_SEND_STP_MSG, session.getId() ) );
    }
    driverSession = sessionTracker.getDriverSession( session ); 
    boolean msgSent = false;
    if (driverSession!= null && driverSession.isOpen() == true) {
      synchronized( driverSession ) {
        if ( driverSession.isOpen() == true ) {
          // The request id is put into the stop sent to the driver; handleStopMessage uses that
          // same field to recognize stops coming from drivers.
          String requestId = sessionTracker.getRequestId( session );
          if ( requestId != null ) {
            try {
              driverSession.getBasicRemote().sendObject( new StopMessage( requestId, message.getReasonPhrase() ) );
              msgSent = true;
            } catch (IOException | EncodeException e ) {
              LOG.warn( MESSAGE_LOADER.get( UNABLE_T_SEND_STOP ) );
              this.onError( driverSession, e );
            }
          }
        }
      }
    } 
    if ( msgSent == false ) {
      try {
        session.getBasicRemote().sendObject( new StopMessage( MESSAGE_LOADER.get( EXECUTION_ALREADY_FINISHED ) ) );
        getAndSet( session, STOP_ALREADY_SENT_TO_CLIENT, true );
      } catch ( IOException | EncodeException e ) {
        LOG.warn( MESSAGE_LOADER.get( UNB_STP_MSG_AFT_SESS_KLD ) );
        this.onError( session, e );
      }
    }
  }

  /**
   * Only client sessions that caused a launch hold a handle. On the reuse path there is none, and
   * the kill is skipped.
   */
  private void hardStopSpark( final Session clientSession ) {
    SparkAppHandle sparkAppHandle = getSparkAppHandle( clientSession );
    //when killing the session we can get a MISSING session from spark but the front end might not get the message
    if ( sparkAppHandle != null ) sparkAppHandle.kill();
  }
  
  /**
   * Waits on a single-thread executor for the driver to connect. shutdown right after submit still
   * lets the submitted task run, and the thread ends once it finishes.
   */
  private void startDriverSessionMonitor(final Session session, final CountDownLatch driverSessionEstablishedSignal) {
    LOG.debug( MESSAGE_LOADER.get( ST_DRV_SESS_MNT ) );
    ExecutorService driverSessionMonitor = Executors.newSingleThreadExecutor();
    driverSessionMonitor.submit( () -> {
      try {
          // On timeout the client gets a driver-session-expired stop flagged as sent. On success
          // the latch is removed so later stopSpark calls do not wait on it.
          if ( driverSessionEstablishedSignal.await( ValidatorHelper.getTimeAsMs(config.getDriverSessionTimeout()), TimeUnit.MILLISECONDS ) == false ) {
            LOG.warn( MESSAGE_LOADER.get( DRV_STB_TOUT_EXP, config.getDriverSessionTimeout() ) );
            //if the signal was not released sending a message to the pentaho engine streaming that
            //the session should be closed
            session.getBasicRemote().sendObject( new StopMessage( MESSAGE_LOADER.get( DRIVER_SESSION_TIMEOUT ) ) );
            getAndSet( session, STOP_ALREADY_SENT_TO_CLIENT, true );
          } else {
            LOG.debug( MESSAGE_LOADER.get( DRV_STB_CON_ET, config.getDriverSessionTimeout() ) );
            removeDriverSessionEstablishedSignal( session );
          }
      } catch ( InterruptedException | IOException | EncodeException e ) {
        LOG.error( MESSAGE_LOADER.get( DRV_SESS_TOUT_ERROR ), e );
      }
    });
    driverSessionMonitor.shutdown();
  }
  
  /**
   * Fresh flags are created per session, so loss logging and stop-sent tracking never leak between
   * connections.
   */
  private static void initParameters( final Session session ) {
    session.getUserProperties().put( CLIENT_LOST_FIRST_MSG_LOGGED, new AtomicBoolean( false ) );
    session.getUserProperties().put( STOP_ALREADY_SENT_TO_CLIENT, new AtomicBoolean( false ) );
  }
  
  /**
   * Returns the flag's previous value and sets the new one atomically. It throws if the flag is
   * missing, so onOpen must have run for the session.
   */
  private static boolean getAndSet( final Session session, final String parameter, boolean value ) {
    AtomicBoolean property = (AtomicBoolean) session.getUserProperties().get( parameter );
    return property.getAndSet( value );
  }
  
  private static void setSparkAppHandle( final Session session, SparkAppHandle sparkAppHandle) {
    session.getUserProperties().put( SPARK_HANDLER, sparkAppHandle ) ;
  }
  
  private static SparkAppHandle getSparkAppHandle( final Session session ) {
    return (SparkAppHandle) (session.getUserProperties().get( SPARK_HANDLER ) );
  }
  
  private void setRequestUUID( ExecutionRequest message, Session session ) {
    session.getUserProperties().put( REQUEST_UUID, message.getRequestId() );
  }
  
  private String getRequestUUID( final Session session ) {
    return (String) (session.getUserProperties().get( REQUEST_UUID ) );
  }
  
  private void setUserID( final String userId, final Session session ) {
    session.getUserProperties().put( USER_ID, userId );
  }
  
  private String getUserID( final Session session ) {
    return (String) (session.getUserProperties().get( USER_ID ) );
  }
  
  /**
   * Returns null when the session never launched Spark or after the monitor removed the latch.
   */
  private static CountDownLatch getDriverSessionEstablishedSignal( final Session session ) {
    return (CountDownLatch) (session.getUserProperties().get( DRIVER_SESSION_CONNECTED_SIGNAL ) );
  }
  
  /**
   * A count of one, so the single countDown in handleSparkRequestMessage releases every waiter.
   */
  private static void setDriverSessionEstablishedSignal( final Session session ) {
    session.getUserProperties().put( DRIVER_SESSION_CONNECTED_SIGNAL, new CountDownLatch( 1 ) );
  }
  
  private static void removeDriverSessionEstablishedSignal( final Session session ) {
    session.getUserProperties().remove( DRIVER_SESSION_CONNECTED_SIGNAL );
  }
}
