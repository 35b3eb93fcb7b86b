/*
 * Checks the Kafka consumer step end to end. A single-node broker from TestBrokers gets three
 * records before the streaming run starts and two while it runs. The rows file the transformation
 * writes must then hold all five in offset order, each with key, value, topic, partition, offset
 * and record timestamp. The consumer step must also log no error-level entry.
 */
package org.pentaho.di.engine.spark.impl.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaRaftServer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Kafka consumer step on the Spark engine: records of a topic arrive, batch by batch, in the sub-transformation
 * as rows [key, message, topic, partition, offset, timestamp].
 */
@Timeout( 120 )
class KafkaSparkOperationTest {

  @Test void recordsArriveAsRows( @TempDir Path dir ) throws Exception {
    String[] servers = new String[ 1 ];
    KafkaRaftServer broker = TestBrokers.startKafka( dir.resolve( "kafka" ), servers );
    Properties props = new Properties();
    props.put( "bootstrap.servers", servers[ 0 ] );
    try ( KafkaProducer<String, String> producer = new KafkaProducer<>( props, new StringSerializer(),
      new StringSerializer() ) ) {
      // produced before the run starts: read from the earliest offset (the step's extra consumer setting)
      for ( int i = 0; i < 3; i++ ) {
        // The partition is left to the producer and the timestamp is set explicitly. get() blocks
        // until the broker acknowledges the record, so with the single partition TestBrokers
        // configures these become offsets 0, 1 and 2 of partition 0 before the run begins.
        producer.send( new ProducerRecord<>( "orders", null, 1700000000000L + i, "k" + i, "order " + i ) ).get();
      }
      Map<String, Object> env = new HashMap<>();
      env.put( "KAFKA_SERVERS", servers[ 0 ] );
      env.put( "OUT_DIR", dir.toString() );
      try ( StreamingRun run = StreamingRun.start( "/streaming/kafka-consumer.ktr", env ) ) {
        Path rows = dir.resolve( "kafka-rows.csv" );
        run.awaitLine( rows, "k2;order 2;orders;0;2;1700000000002", () -> { } );
        producer.send( new ProducerRecord<>( "orders", null, 1700000000003L, "k3", "order 3" ) ).get();
        // A record with a null key, so its row starts with an empty field.
        producer.send( new ProducerRecord<>( "orders", null, 1700000000004L, null, "order 4" ) ).get();
        List<String> lines = run.awaitLine( rows, ";order 4;orders;0;4;1700000000004", () -> { } );
        // Stops the run before the assertions, so the close done by try-with-resources later
        // returns at once.
        run.close();

        assertEquals( Arrays.asList( "k0;order 0;orders;0;0;1700000000000", "k1;order 1;orders;0;1;1700000000001",
          "k2;order 2;orders;0;2;1700000000002", "k3;order 3;orders;0;3;1700000000003",
          ";order 4;orders;0;4;1700000000004" ), lines );
        assertEquals( Collections.emptyList(), run.errors );
      }
    } finally {
      // The try's resources are closed first, so the producer is gone before the broker shuts
      // down, even when an assertion fails.
      broker.shutdown();
      broker.awaitShutdown();
    }
  }
}
