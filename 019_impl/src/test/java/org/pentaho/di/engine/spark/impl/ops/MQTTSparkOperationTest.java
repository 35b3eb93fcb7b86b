/*
 * Runs the MQTT consumer transformation against a local broker, and also against a port where no
 * broker listens. In the first test a Paho client publishes to subscribed and unsubscribed topics.
 * The rows file may start with repeats of the first message, because that message is republished
 * until the subscription catches it. In the second test the step's single error entry must carry
 * an MqttException, and its last status must be FAILED.
 */
package org.pentaho.di.engine.spark.impl.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.moquette.broker.Server;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.api.reporting.Status;

/** The MQTT consumer step on the Spark engine: messages of a local broker arrive as rows [message, topic]. */
@Timeout( 120 )
class MQTTSparkOperationTest {

  @Test void messagesArriveAsRows( @TempDir Path dir ) throws Exception {
    int port = TestBrokers.freePort();
    Server broker = TestBrokers.startMqtt( port );
    try ( StreamingRun run = StreamingRun.start( "/streaming/mqtt-consumer.ktr", env( port, dir ) ) ) {
      MqttClient publisher = new MqttClient( "tcp://127.0.0.1:" + port, "publisher", new MemoryPersistence() );
      publisher.connect();
      // the receiver subscribes once the stream has started: publish until the first message comes through
      Path rows = dir.resolve( "mqtt-rows.csv" );
      run.awaitLine( rows, "21.5;sensors/t1", () -> publish( publisher, "sensors/t1", "21.5" ) );
      publish( publisher, "sensors/t2", "19.0" );
      // No row is expected for this topic; the expected lines hold only sensors topics.
      publish( publisher, "other/x", "not subscribed" );
      publish( publisher, "sensors/h1", "55" );
      List<String> lines = run.awaitLine( rows, "55;sensors/h1", () -> { } );
      publisher.disconnect();
      run.close();

      int first = lines.size() - 2;
      assertTrue( first > 0 && lines.subList( 0, first ).stream().allMatch( "21.5;sensors/t1"::equals ),
        lines.toString() );
      assertEquals( Arrays.asList( "19.0;sensors/t2", "55;sensors/h1" ), lines.subList( first, lines.size() ) );
      // a stop is no error: the engine logs the cancelled run at debug level
      assertEquals( Collections.emptyList(), run.errors );
    } finally {
      broker.stopServer();
    }
  }

  /**
   * A freshly probed port with nothing bound to it, so the step's connection check finds no
   * broker.
   */
  @Test void brokerDownFailsTheConnectionCheck( @TempDir Path dir ) throws Exception {
    try ( StreamingRun run = StreamingRun.start( "/streaming/mqtt-consumer.ktr",
      env( TestBrokers.freePort(), dir ) ) ) {
      List<LogEntry> errors = run.awaitErrors();
      run.close();
      assertEquals( 1, errors.size(), errors.toString() );
      assertTrue( errors.get( 0 ).getThrowable() instanceof MqttException, errors.toString() );
      assertEquals( Status.FAILED, run.lastStatus(), run.statuses.toString() );
    }
  }

  private static void publish( MqttClient publisher, String topic, String message ) throws MqttException {
    // QoS 1 and not retained, so the broker keeps no copy for subscribers that join later.
    publisher.publish( topic, message.getBytes( StandardCharsets.UTF_8 ), 1, false );
  }

  private static Map<String, Object> env( int port, Path dir ) {
    Map<String, Object> env = new HashMap<>();
    env.put( "MQTT_PORT", Integer.toString( port ) );
    env.put( "OUT_DIR", dir.toString() );
    return env;
  }
}
