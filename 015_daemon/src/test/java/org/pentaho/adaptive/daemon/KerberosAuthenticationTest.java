package org.pentaho.adaptive.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.kerby.kerberos.kerb.client.JaasKrbUtil;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The daemon with Kerberos (http.security.*) on, against a KDC of the test on 127.0.0.1: a request without
 * ticket gets 401 with the Negotiate challenge, a user with a service ticket reaches the /greeting socket.
 */
@Timeout( 120 )
class KerberosAuthenticationTest {

  private static final String SERVICE = "HTTP/localhost@EXAMPLE.COM";
  private static final String USER = "ann@EXAMPLE.COM";

  /**
   * The KDC work folder; it also holds the krb5.conf the KDC writes and the exported keytab.
   */
  @TempDir Path dir;

  @Test void requestWithoutTicketGets401AndUserWithTicketGetsIn() throws Exception {
    SimpleKdcServer kdc = new SimpleKdcServer();
    kdc.setWorkDir( dir.toFile() );
    kdc.setKdcRealm( "EXAMPLE.COM" );
    kdc.setKdcHost( "127.0.0.1" );
    // TCP only on a free port, so the test neither clashes with a running KDC nor needs UDP.
    kdc.setKdcTcpPort( freePort() );
    kdc.setAllowUdp( false );
    // writes krb5.conf into dir and points java.security.krb5.conf at it
    kdc.init();
    kdc.start();
    Path keytab = dir.resolve( "daemon.keytab" );
    // Both principals go into one keytab: the daemon reads the service key from it and the user
    // login reads the user key.
    kdc.createAndExportPrincipals( keytab.toFile(), SERVICE, USER );
    // the login reloads the Kerberos settings of this JVM before the daemon reads them
    Subject user = JaasKrbUtil.loginUsingKeytab( USER, keytab.toFile() );
    // A port is taken by binding and releasing it, so another process could still grab it before
    // the daemon binds.
    int port = freePort();
    try ( ConfigurableApplicationContext daemon = SpringApplication.run( DaemonMain.class,
      "--ael.unencrypted.port=" + port, "--websocketURL=ws://127.0.0.1:" + port, "--sparkApp=" + dir,
      "--http.security.keytabLocation=" + keytab, "--http.security.principal=" + SERVICE ) ) {
      // A plain GET with no Authorization header, sent to the protected /execution path.
      HttpResponse<String> refused = HttpClient.newHttpClient().send( HttpRequest.newBuilder(
        URI.create( "http://127.0.0.1:" + port + "/execution" ) ).build(), HttpResponse.BodyHandlers.ofString() );
      // The body is passed as the assertion message so a wrong status shows what the daemon
      // answered.
      assertEquals( 401, refused.statusCode(), refused.body() );
      assertEquals( Optional.of( "Negotiate" ), refused.headers().firstValue( "WWW-Authenticate" ) );

      // Making the token under Subject.doAs lets GSS find the user's Kerberos credentials from the
      // keytab login.
      String ticket = Subject.doAs( user, (PrivilegedExceptionAction<String>) KerberosAuthenticationTest::ticket );
      BlockingQueue<String> answers = new LinkedBlockingQueue<>();
      // The configurator adds the Negotiate header to the handshake request, the only place a web
      // socket client can send it.
      ClientEndpointConfig config = ClientEndpointConfig.Builder.create()
        .configurator( new ClientEndpointConfig.Configurator() {
          @Override public void beforeRequest( Map<String, List<String>> headers ) {
            headers.put( "Authorization", Collections.singletonList( "Negotiate " + ticket ) );
          }
        } ).build();
      Session session = ContainerProvider.getWebSocketContainer().connectToServer( new Endpoint() {
        @Override public void onOpen( Session session, EndpointConfig endpointConfig ) {
          session.addMessageHandler( String.class, (MessageHandler.Whole<String>) answers::add );
        }
      }, config, URI.create( "ws://127.0.0.1:" + port + "/greeting" ) );
      session.getBasicRemote().sendText( "x" );
      // The echo carries a version prefix and the Pong suffix. poll gives null after 30 seconds
      // without an answer, which fails the comparison.
      assertEquals( "1.0-SNAPSHOT: x Pong", answers.poll( 30, TimeUnit.SECONDS ) );
      session.close();
    } finally {
      kdc.stop();
    }
  }

  /** A SPNEGO token for the daemon's service, made with the credentials of the calling subject. */
  private static String ticket() throws Exception {
    GSSManager manager = GSSManager.getInstance();
    // The target is the daemon's service principal. null credentials let GSS pick the default
    // initiator credentials of the subject ticket() runs under.
    GSSContext context = manager.createContext( manager.createName( SERVICE, new Oid( "1.2.840.113554.1.2.2.1" ) ),
      new Oid( "1.3.6.1.5.5.2" ), null, GSSContext.DEFAULT_LIFETIME );
    try {
      // Calling initSecContext with an empty input token yields the first token of the exchange,
      // Base64 encoded for the header. dispose in finally frees the context even if the call
      // throws.
      return Base64.getEncoder().encodeToString( context.initSecContext( new byte[ 0 ], 0, 0 ) );
    } finally {
      context.dispose();
    }
  }

  private static int freePort() throws Exception {
    // Binding port 0 lets the system choose a free port, which is read and then released when the
    // socket closes.
    try ( ServerSocket socket = new ServerSocket( 0 ) ) {
      return socket.getLocalPort();
    }
  }
}
