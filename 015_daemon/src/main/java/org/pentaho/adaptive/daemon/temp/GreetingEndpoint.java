/*
 * Websocket endpoint at /greeting that answers each text message on the same session, prefixed
 * with the build version and followed by " Pong".
 */
package org.pentaho.adaptive.daemon.temp;

import java.io.IOException;

import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.pentaho.adaptive.daemon.ApplicationProperties;
import org.pentaho.adaptive.daemon.config.SpringBootConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ServerEndpoint( value = "/greeting", configurator = SpringBootConfigurator.class )
public class GreetingEndpoint {
  private static final Logger LOG = LoggerFactory.getLogger( GreetingEndpoint.class );

  @Autowired
  private ApplicationProperties applicationProperties;

  @OnMessage
  public void onMessage( Session session, String message ) {
    LOG.info( "onMessage(session: {}, message: {})", session, message );
    try {
      // With build version V and message "Ping", the reply is "V: Ping Pong".
      session.getBasicRemote().sendText( applicationProperties.getInfoBuildVersion() + ": " + message + " Pong" );
    } catch ( IOException e ) {
      // A failed send is only printed, and it is not retried.
      e.printStackTrace();
    }
  }
}
