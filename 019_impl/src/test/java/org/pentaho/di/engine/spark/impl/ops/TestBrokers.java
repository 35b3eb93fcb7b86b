package org.pentaho.di.engine.spark.impl.ops;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.server.MetaProperties;
import kafka.tools.StorageTool;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.common.MetadataVersion;
import scala.Option;
import scala.collection.JavaConverters;

/** Brokers for the streaming tests, on 127.0.0.1: one Kafka node (KRaft) and an MQTT broker. */
final class TestBrokers {

  private TestBrokers() {
  }

  static int freePort() throws IOException {
    try ( ServerSocket socket = new ServerSocket( 0 ) ) {
      // Binding port 0 makes the OS pick a free port. The socket closes on return, so the caller
      // can then bind that port itself.
      return socket.getLocalPort();
    }
  }

  /** Kafka node acting as broker and controller; returns it started, its bootstrap address in servers[0]. */
  static KafkaRaftServer startKafka( Path dir, String[] servers ) throws IOException {
    int port = freePort();
    int controllerPort = freePort();
    Properties props = new Properties();
    props.put( "process.roles", "broker,controller" );
    props.put( "node.id", "1" );
    // A quorum made of this node alone; its id matches node.id.
    props.put( "controller.quorum.voters", "1@127.0.0.1:" + controllerPort );
    props.put( "listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort );
    // Clients are told only the PLAINTEXT address; the controller listener stays internal.
    props.put( "advertised.listeners", "PLAINTEXT://127.0.0.1:" + port );
    props.put( "controller.listener.names", "CONTROLLER" );
    props.put( "listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT" );
    props.put( "log.dirs", dir.toString() );
    // Auto-created topics get one partition, and the internal topics get replication factor 1,
    // since a single broker cannot hold more replicas.
    props.put( "num.partitions", "1" );
    props.put( "offsets.topic.replication.factor", "1" );
    props.put( "offsets.topic.num.partitions", "1" );
    props.put( "transaction.state.log.replication.factor", "1" );
    props.put( "transaction.state.log.min.isr", "1" );
    // No delay before the first group rebalance, so a consumer group starts receiving sooner.
    props.put( "group.initial.rebalance.delay.ms", "0" );
    KafkaConfig config = new KafkaConfig( props );
    // A KRaft node needs a formatted directory before startup. This writes a random cluster id and
    // node id 1 into it and discards the tool's console output.
    StorageTool.formatCommand( new PrintStream( new ByteArrayOutputStream() ),
      JavaConverters.asScalaBuffer( Collections.singletonList( dir.toString() ) ).toList(),
      new MetaProperties( Uuid.randomUuid().toString(), 1 ), MetadataVersion.latest(), true );
    KafkaRaftServer server = new KafkaRaftServer( config, Time.SYSTEM, Option.empty() );
    server.startup();
    servers[ 0 ] = "127.0.0.1:" + port;
    return server;
  }

  /** MQTT broker without persistence or telemetry, anonymous clients allowed; returns it started. */
  static Server startMqtt( int port ) throws IOException {
    Properties props = new Properties();
    props.put( "host", "127.0.0.1" );
    props.put( "port", Integer.toString( port ) );
    props.put( "allow_anonymous", "true" );
    props.put( "persistence_enabled", "false" );
    props.put( "telemetry_enabled", "false" );
    Server server = new Server();
    server.startServer( new MemoryConfig( props ) );
    return server;
  }
}
