/*
 * Connects to the daemon's websocket URL when constructed, turns each incoming ExecutionRequest or
 * StopMessage into a request handler, and either runs it on an executor at once or queues it until
 * the driver reports its Spark context ready. SparkContextDriver calls submitRequestInQueue once
 * the context is ready, and that call drains the queue. The lock object guards the queue and the
 * first-request flag against the message thread, the drain and onClose running at the same time.
 * Execution requests run under the UserGroupInformation passed to setUserGroupInformation, so it
 * must be set before the queue is drained or ready requests arrive. Outbound fetch requests,
 * session-closed notices and close all go through the same session, and each checks sessionValid
 * first.
 */
package org.pentaho.pdi.spark.driver;

import java.io.IOException;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.hadoop.security.UserGroupInformation;
import org.pentaho.di.engine.api.remote.DriverSessionClosed;
import org.pentaho.di.engine.api.remote.ExecutionFetchRequest;
import org.pentaho.di.engine.api.remote.ExecutionRequest;
import org.pentaho.di.engine.api.remote.Message;
import org.pentaho.di.engine.api.remote.MessageDecoder;
import org.pentaho.di.engine.api.remote.MessageEncoder;
import org.pentaho.di.engine.api.remote.StopMessage;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.ael.websocket.SessionConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SparkContextClientEndpoint manages all the communications with the PDI Daemon Server 
 * over a websocket connection
 *
 */
public class SparkContextClientEndpoint extends Endpoint {

  private static final Class<?> PKG = SparkContextClientEndpoint.class;
  private Logger LOG = LoggerFactory.getLogger( SparkContextClientEndpoint.class );

  /**
   * Keys into the message bundle, resolved through BaseMessages with PKG.
   */
  private static final String MSG_IGN_UNEXP_TYPE = "SparkContextClientEndpoint.MessageIgnored";
  private static final String SESS_CLOSED = "SparkContextClientEndpoint.SessionClosed";
  private static final String SHT_DWN_REQ_EXEC  =  "SparkContextClientEndpoint.ShuttingDown";
  private static final String UNEXPECTED_ERROR = "SparkContextClientEndpoint.UnexpectedError";

  /**
   * Set in onOpen and cleared in onClose; null makes sessionValid report the session as closed.
   */
  private Session daemonSrvSession = null;
  private final SparkContextDriver sparkContextDriver;
  
  /**
   * Holds handlers that arrived before the Spark context was ready. It is set to null in onClose,
   * so later drains return early.
   */
  private LinkedList<RequestHandler> requestQueue;
  /**
   * Guards requestQueue and firstRequest across the websocket message thread, submitRequestInQueue
   * and onClose.
   */
  private final Object lock;
  private final ExecutorService executor;
  /**
   * Copied from the launch arguments and applied in onOpen to both the text and the binary message
   * limit.
   */
  private int driverWebsocketMaxMessageBufferSize;
  /**
   * Only the first ExecutionRequest sets the driver properties and releases the driver's wait for
   * a first request.
   */
  private boolean firstRequest = true;
  /**
   * Stays null until setUserGroupInformation is called; execution tasks call doAs on it when they
   * run.
   */
  private UserGroupInformation ugi = null;
  
  SparkContextClientEndpoint( SparkWebSocketMain.ArgHandler args, SparkContextDriver sparkContextDriver ) {

    try {
      
      this.sparkContextDriver = sparkContextDriver;      
      
      requestQueue = new LinkedList<>();

      lock = new Object();

      // getMaxRequestThread maps any non-positive setting to 0. So 0 gives an unbounded cached
      // pool, 1 gives a single thread that runs requests in submission order, and 4 gives a fixed
      // pool of four threads.
      if ( sparkContextDriver.getMaxRequestThread() <= 0 ) {
        executor = Executors.newCachedThreadPool();
      } else if ( sparkContextDriver.getMaxRequestThread() == 1 ) {
        executor = Executors.newSingleThreadExecutor();
      } else {
        executor = Executors.newFixedThreadPool( sparkContextDriver.getMaxRequestThread() );
      }

      driverWebsocketMaxMessageBufferSize = args.driverWebsocketMaxMessageBufferSize;

      URI uri = new URI( sparkContextDriver.getDaemonURL() );

      Supplier<WebSocketContainer> websocketSupplier;
      websocketSupplier = ContainerProvider::getWebSocketContainer;

      // Registers this endpoint with the JSR 356 container, using MessageEncoder and
      // MessageDecoder for Message objects and a SessionConfigurator built from the daemon URI,
      // keytab and principal for the handshake.
      websocketSupplier.get().connectToServer( this,
        ClientEndpointConfig.Builder.create()
          .encoders( Collections.singletonList( MessageEncoder.class ) )
          .decoders( Collections.singletonList( MessageDecoder.class ) )
          .configurator( new SessionConfigurator( uri, sparkContextDriver.getDriverSecurityKeyTab(),
                                                       sparkContextDriver.getDriverSecurityPrincipal() ) )
          .build(),
        uri );

    } catch ( Exception  e ) {
      // Any failure, including a malformed daemon URL or a failed connection, is rethrown
      // unchecked, so the endpoint is never built half-connected.
      throw new RuntimeException( e );
    }   

  }
  
  @Override
  public void onOpen( Session session, EndpointConfig endpointConfig ) {
    
    daemonSrvSession = session;
    
    daemonSrvSession.setMaxTextMessageBufferSize( driverWebsocketMaxMessageBufferSize );
    daemonSrvSession.setMaxBinaryMessageBufferSize( driverWebsocketMaxMessageBufferSize );
    
    // The decoder delivers each whole message as a Message, so dispatch is by its runtime type.
    daemonSrvSession.addMessageHandler( new MessageHandler.Whole<Message>() {

      @Override
      public void onMessage( final Message message ) {
        
        try {

          // Holding the lock makes the ready check and the submit-or-queue choice atomic against
          // submitRequestInQueue. A request therefore cannot be added to the queue after the queue
          // has already been drained.
          synchronized( lock ) {
            
            RequestHandler requestHandler;
            if ( message instanceof ExecutionRequest ) {
              requestHandler = new ExecutionRequestHandler( sparkContextDriver, daemonSrvSession, 
                  (ExecutionRequest) message );
              // Only the first ExecutionRequest's acting principal and reuse flag become the
              // driver settings; later requests do not change them.
              if ( firstRequest ) {
                sparkContextDriver.setDriverProperties( ((ExecutionRequest) message).getActingPrincipal(), 
                    ((ExecutionRequest) message).isToReuseSparkContext() );
                firstRequest = false;
                // Releases the driver's first-request wait in run, which otherwise exits the
                // process after 30 seconds.
                sparkContextDriver.firstRequestReceived();
              }
            } else if ( message instanceof StopMessage ) {
              requestHandler = new StopMessageRequestHandler( sparkContextDriver, daemonSrvSession, (StopMessage) message );
            } else {
              // Other message types are logged and dropped before they are registered as active
              // jobs.
              LOG.error( BaseMessages.getString( PKG, MSG_IGN_UNEXP_TYPE ) );
              return;
            }            
            
            // Registering the job here also cancels the driver's idle timer before the job is
            // queued or run.
            sparkContextDriver.newExecuteRequest( requestHandler );
            
            if ( sparkContextDriver.isContextReady() ) {
              submitRequest( requestHandler );
            } else {              
              addToQueue( requestHandler );
            }
          }
          
          
        } catch ( Exception e ) {
          // Failures while dispatching are rethrown unchecked to the websocket container.
          throw new RuntimeException( e );
        }

      }
    } );

  }

  @Override
  public void onClose( Session userSession, CloseReason reason ) {
    // The executor is stopped and the queue becomes null. submitRequestInQueue does nothing
    // after the session closes.
    synchronized( lock ) {
      // Stopping the executor and nulling the queue under the lock makes any later
      // submitRequestInQueue a no-op.
      shutdown();
      requestQueue.clear();
      requestQueue = null;
    }
    daemonSrvSession = null;
  }
  
  @Override
  public void onError( Session userSession, Throwable thr ) {
    // Transport errors are rethrown unchecked to the container rather than handled here.
    throw new RuntimeException( thr );
  }
  
  /**
   * Sends a fetch request to the server.
   * @param request
   * @throws RuntimeException if the session is invalid or the request could not be sent.
   */
  public void sendMessage( ExecutionFetchRequest request ) throws RuntimeException {
    sessionValid();
    try {
      daemonSrvSession.getBasicRemote().sendObject( request );
    } catch ( Exception e ) {
      throw new RuntimeException( e );
    }
  }
  
  public void sendDriverSessionClosed( String userId, String closeReason ) {
    sessionValid();
    try {
      daemonSrvSession.getBasicRemote().sendObject( new DriverSessionClosed( userId, closeReason ) );
    } catch ( Exception e ) {
      throw new RuntimeException( e );
    }
    
  }
  
  /**
   * Verifies that the Session is Valid.
   * @throws RuntimeException if the Session is invalid.
   */
  public void sessionValid() throws RuntimeException {
    // The session counts as valid only when it is non-null and still open.
    if ( daemonSrvSession != null && daemonSrvSession.isOpen() ) {
      return;
    }
    throw new RuntimeException( BaseMessages.getString( PKG, SESS_CLOSED ) );
  }

  void close( String closeReason ) {
    sessionValid();
    try {
      // Closes with the NORMAL_CLOSURE code and the caller's reason text.
      daemonSrvSession.close( new CloseReason( CloseReason.CloseCodes.NORMAL_CLOSURE, closeReason ) );
    } catch ( Exception e ) {
      throw new RuntimeException( e );
    }
  }
  
  /**
   * Callers must hold the lock; onMessage is the only caller.
   */
  private void addToQueue( RequestHandler requestHandler ) {
    requestQueue.add( requestHandler );
  }
  
  /**
   * Runs the queued handlers in arrival order, then empties the queue so none is submitted twice.
   */
  public void submitRequestInQueue() {
    synchronized( lock ) {
      if ( requestQueue == null ) {
        return;
      }
      for ( RequestHandler requestHandler : requestQueue ) {
        submitRequest( requestHandler );
      }
      requestQueue.clear();
    }
  }
  
  /**
   * Anything that is not an ExecutionRequestHandler is cast to StopMessageRequestHandler;
   * onMessage creates only these two types.
   */
  private void submitRequest( RequestHandler requestHandler ) {
    
    if ( requestHandler instanceof ExecutionRequestHandler ) {
      submitRequest( ( ExecutionRequestHandler ) requestHandler );
    } else {
      submitRequest( ( StopMessageRequestHandler ) requestHandler );
    }
  }
  
  private void submitRequest( ExecutionRequestHandler executionRequestHandler ) {
    executor.submit( () ->  {
      try {
        // Runs the request as the user identity set by the driver. IOException and
        // InterruptedException from doAs are logged, and the task's future is not kept.
        ugi.doAs( (PrivilegedExceptionAction<Void>) () -> {
          executionRequestHandler.execute();
          return null;
        } );
      } catch ( IOException | InterruptedException  e ) {
        LOG.error( BaseMessages.getString( PKG, UNEXPECTED_ERROR ), e );
      }
    });
  }
  
  private void submitRequest( StopMessageRequestHandler stopMessageHandler ) {
    // Stop requests run on the same executor but without the doAs wrapper.
    executor.submit( stopMessageHandler::execute );
  }
  
  /**
   * isTerminated is checked right after shutdown without waiting, so any task still running or
   * pending leads to shutdownNow, which interrupts workers and drops queued tasks.
   */
  private void shutdown() {
    if ( executor != null && !executor.isShutdown() ) {
      try {
        LOG.debug( BaseMessages.getString( PKG, SHT_DWN_REQ_EXEC ) );
        executor.shutdown();
      } finally {
        if ( !executor.isTerminated() ) {
          executor.shutdownNow();
        }
      }
    }
  }

  public void setUserGroupInformation( UserGroupInformation ugi ) {
    this.ugi = ugi;
  }
}
