package org.pentaho.adaptive.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.di.engine.api.events.StatusEvent;
import org.pentaho.di.engine.api.remote.ExecutionRequest;
import org.pentaho.di.engine.api.remote.Message;
import org.pentaho.di.engine.api.remote.StopMessage;
import org.pentaho.di.engine.api.reporting.Status;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The daemon as DaemonMain starts it (config/ of the module folder), a client on /execution, and the
 * 024 driver that the daemon launches through the Spark stand-in (stubs/spark-home).
 */
@Timeout( 300 )
class RemoteExecutionTest {

  /**
   * Static because the daemon is started once in startDaemon and shared by every test of the
   * class.
   */
  private static ConfigurableApplicationContext daemon;
  private static int port;
  private static Path sparkApp;

  @BeforeAll static void startDaemon() throws Exception {
    try ( ServerSocket socket = new ServerSocket( 0 ) ) {
      port = socket.getLocalPort();
    }
    // The working folder is taken to be this module's folder, so its parent is the folder holding
    // the sibling 024_driver and stubs folders.
    Path root = Paths.get( "" ).toAbsolutePath().getParent();
    // The tgt system property picks the build output folder name, target by default.
    sparkApp = root.resolve( "024_driver/" + System.getProperty( "tgt", "target" ) + "/spark-app" );
    daemon = SpringApplication.run( DaemonMain.class, "--ael.unencrypted.port=" + port,
      "--websocketURL=ws://127.0.0.1:" + port, "--sparkHome=" + root.resolve( "stubs/spark-home" ),
      "--sparkApp=" + sparkApp );
  }

  @AfterAll static void stopDaemon() {
    // The null check covers a startDaemon that failed before assigning the daemon.
    if ( daemon != null ) {
      daemon.close();
    }
  }

  @Test void runsTransformationInDriverAndRelaysItsEvents( @TempDir Path dir ) throws Exception {
    Files.write( dir.resolve( "people.csv" ), Arrays.asList( "name;age", "ann;25", "bob;30" ),
      StandardCharsets.UTF_8 );
    RemoteExecutionClient client = RemoteExecutionClient.connect( execution() );
    // DATA_DIR in the request environment lets the transformation read people.csv from, and write
    // copy.csv into, the test's own folder.
    ExecutionRequest request = RemoteExecutionClient.request( ktr( "copy-people.ktr" ),
      Collections.singletonMap( "DATA_DIR", dir.toString() ) );
    client.send( request );

    // untilStop ends at the first StopMessage, so the last event is that message and the cast
    // below holds.
    List<Message> events = untilStop( client.received, 240 );
    StopMessage stop = (StopMessage) events.get( events.size() - 1 );
    assertEquals( StopMessage.Status.SUCCESS, stop.getStatus(), stop.toString() );
    assertEquals( request.getRequestId(), stop.getRequestUUID() );
    assertEquals( "Transformation completed successfully", stop.getReasonPhrase() );
    // Besides the final StopMessage, some StatusEvent must have reported FINISHED; the full event
    // list is shown on failure.
    assertTrue( events.stream().anyMatch( e -> e instanceof StatusEvent && ( (StatusEvent) e ).getData()
      == Status.FINISHED ), events.toString() );
    assertEquals( Arrays.asList( "name;age", "ann;25", "bob;30" ), Files.readAllLines( dir.resolve( "copy.csv" ) ) );
    // toRealPath resolves links in the same way /proc reports targets, so an open handle on the
    // driver's lib folder after the run is found.
    assertFalse( openFiles().contains( sparkApp.resolve( "lib" ).toRealPath() ), "the driver's lib folder stays open" );
    client.close();
  }

  @Test void clientStopStopsRunningRequest( @TempDir Path dir ) throws Exception {
    Path pipe = dir.resolve( "pipe" );
    // mkfifo creates a named pipe; its exit code 0 is asserted.
    assertEquals( 0, new ProcessBuilder( "mkfifo", pipe.toString() ).start().waitFor() );
    RemoteExecutionClient client = RemoteExecutionClient.connect( execution() );
    try {
      // the driver's reader waits for a writer of the pipe (an empty file for Spark, so its split is kept
      // through a spark.* setting of the request): the transformation runs until stopped
      Map<String, Object> env = new HashMap<>();
      env.put( "DATA_DIR", dir.toString() );
      env.put( "spark.hadoopRDD.ignoreEmptySplits", "false" );
      client.send( RemoteExecutionClient.request( ktr( "wait-for-pipe.ktr" ), env ) );
      Message message;
      // Waits until a StatusEvent reports RUNNING. A timeout or an early StopMessage fails at
      // once, showing the message.
      do {
        message = client.received.poll( 240, TimeUnit.SECONDS );
        assertTrue( message != null && !( message instanceof StopMessage ), String.valueOf( message ) );
      } while ( !( message instanceof StatusEvent ) || ( (StatusEvent) message ).getData() != Status.RUNNING );
      // The stop is sent only once the transformation runs, so it stops a live request rather than
      // one still starting.
      client.send( new StopMessage( "stopped by the client" ) );

      List<Message> events = untilStop( client.received, 60 );
      StopMessage stop = (StopMessage) events.get( events.size() - 1 );
      // The reason the client gave comes back in the final StopMessage, with SUCCESS as its
      // status.
      assertEquals( "stopped by the client", stop.getReasonPhrase(), events.toString() );
      assertEquals( StopMessage.Status.SUCCESS, stop.getStatus() );
    } finally {
      // Opening the pipe for reading and writing gives the blocked reader a writer, so the driver
      // is not left waiting after the test.
      new RandomAccessFile( pipe.toFile(), "rw" ).close();
      client.close();
    }
  }

  @Test void requestWithoutTransformationNameIsRefused( @TempDir Path dir ) throws Exception {
    RemoteExecutionClient client = RemoteExecutionClient.connect( execution() );
    ExecutionRequest named = RemoteExecutionClient.request( ktr( "copy-people.ktr" ), new HashMap<>() );
    // Only TRANS_NAME is taken out of an otherwise complete request, so the refusal comes from
    // that missing entry alone.
    named.getEnvironment().remove( RemoteExecutionClient.TRANS_NAME );
    client.send( named );
    StopMessage stop = (StopMessage) client.received.poll( 30, TimeUnit.SECONDS );
    assertEquals( "Error running Spark", stop.getReasonPhrase() );
    client.close();
  }

  @Test void greetingAnswersWithPong() throws Exception {
    BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    Session session = ContainerProvider.getWebSocketContainer().connectToServer( new javax.websocket.Endpoint() {
      @Override public void onOpen( Session session, javax.websocket.EndpointConfig config ) {
        session.addMessageHandler( new MessageHandler.Whole<String>() {
          @Override public void onMessage( String text ) {
            answers.add( text );
          }
        } );
      }
    }, javax.websocket.ClientEndpointConfig.Builder.create().build(), URI.create( "ws://127.0.0.1:" + port + "/greeting" ) );
    session.getBasicRemote().sendText( "x" );
    // The echo repeats the sent text between a version prefix and Pong; the wait is 10 seconds.
    assertEquals( "1.0-SNAPSHOT: x Pong", answers.poll( 10, TimeUnit.SECONDS ) );
    session.close();
  }

  /** The files and folders this JVM holds open (Linux). */
  private static List<Path> openFiles() throws IOException {
    List<Path> open = new ArrayList<>();
    // Each entry of /proc/self/fd is a link to the file or folder behind one open descriptor.
    try ( DirectoryStream<Path> fds = Files.newDirectoryStream( Paths.get( "/proc/self/fd" ) ) ) {
      for ( Path fd : fds ) {
        try {
          open.add( Files.readSymbolicLink( fd ) );
        } catch ( IOException closedMeanwhile ) {
          // the listing's own descriptor
        }
      }
    }
    return open;
  }

  private static URI execution() {
    return URI.create( "ws://127.0.0.1:" + port + "/execution" );
  }

  private static String ktr( String name ) throws Exception {
    // The resource is loaded from the test class path and turned into a plain file path for the
    // request.
    return Paths.get( RemoteExecutionTest.class.getResource( "/" + name ).toURI() ).toString();
  }

  private static List<Message> untilStop( BlockingQueue<Message> queue, int seconds ) throws Exception {
    List<Message> messages = new ArrayList<>();
    // One deadline covers the whole wait. Each poll waits only for the time left, so many slow
    // messages cannot stretch it past the limit.
    long end = System.currentTimeMillis() + seconds * 1000L;
    Message message = null;
    while ( !( message instanceof StopMessage ) ) {
      message = queue.poll( end - System.currentTimeMillis(), TimeUnit.MILLISECONDS );
      // A null from poll means the deadline passed; the failure lists everything received so far.
      assertTrue( message != null, "no StopMessage; received " + messages );
      messages.add( message );
    }
    return messages;
  }
}
