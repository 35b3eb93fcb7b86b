// Stand-in for the ETL host's client side of remote execution: the part of the host that sends a transformation
// to the daemon's /execution socket (engine API messages over a javax.websocket client) and reads its events back.
package org.pentaho.adaptive.daemon;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.pentaho.di.engine.api.remote.ExecutionRequest;
import org.pentaho.di.engine.api.remote.Message;
import org.pentaho.di.engine.api.remote.MessageDecoder;
import org.pentaho.di.engine.api.remote.MessageEncoder;
import org.pentaho.di.engine.api.remote.StopMessage;
import org.pentaho.di.engine.api.reporting.LogLevel;
import org.pentaho.di.engine.model.ActingPrincipal;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.ael.adapters.TransMetaConverter;

/**
 * Example of the host's side of remote execution: sends a .ktr to the daemon's /execution socket and
 * prints what comes back until the StopMessage.
 * <pre>RemoteExecutionClient ws://127.0.0.1:53000/execution file.ktr [NAME=VALUE ...]</pre>
 * The NAME=VALUE pairs go to the request's environment (variables of the transformation).
 */
public class RemoteExecutionClient extends Endpoint {

  static final String TRANS_NAME = "Internal.Transformation.Name";
  private static final int MAX_MESSAGE = 2 * 1024 * 1024;

  final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
  private Session session;

  public static void main( String[] args ) throws Exception {
    RemoteExecutionClient client = RemoteExecutionClient.connect( URI.create( args[0] ) );
    Map<String, Object> env = new HashMap<>();
    for ( int i = 2; i < args.length; i++ ) {
      env.put( args[i].substring( 0, args[i].indexOf( '=' ) ), args[i].substring( args[i].indexOf( '=' ) + 1 ) );
    }
    client.send( request( args[1], env ) );
    for ( Message message = null; !( message instanceof StopMessage ); ) {
      message = client.received.poll( 10, TimeUnit.MINUTES );
      System.out.println( message );
    }
    client.session.close();
  }

  /** An ExecutionRequest of the .ktr, named after it, run by nobody in particular in a new driver. */
  static ExecutionRequest request( String ktrFile, Map<String, Object> environment ) throws Exception {
    TransMeta transMeta = new TransMeta( ktrFile );
    Map<String, Object> env = new HashMap<>( environment );
    env.put( TRANS_NAME, transMeta.getName() );
    return new ExecutionRequest( new HashMap<>(), env, TransMetaConverter.convert( transMeta ), LogLevel.BASIC,
      ActingPrincipal.ANONYMOUS, false );
  }

  static RemoteExecutionClient connect( URI uri ) throws Exception {
    RemoteExecutionClient client = new RemoteExecutionClient();
    ContainerProvider.getWebSocketContainer().connectToServer( client, ClientEndpointConfig.Builder.create()
      .encoders( Collections.singletonList( MessageEncoder.class ) )
      .decoders( Collections.singletonList( MessageDecoder.class ) ).build(), uri );
    return client;
  }

  void send( Message message ) throws Exception {
    session.getBasicRemote().sendObject( message );
  }

  void close() throws Exception {
    session.close();
  }

  @Override public void onOpen( Session session, EndpointConfig config ) {
    this.session = session;
    session.setMaxBinaryMessageBufferSize( MAX_MESSAGE );
    session.addMessageHandler( new MessageHandler.Whole<Message>() {
      @Override public void onMessage( Message message ) {
        received.add( message );
      }
    } );
  }
}
