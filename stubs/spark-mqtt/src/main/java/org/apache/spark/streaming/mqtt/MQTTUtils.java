// Stand-in for the Spark MQTT stream factory (org.apache.spark.streaming.mqtt.MQTTUtils), which is
// not served for Scala 2.12: an input stream of (topic, message) pairs read by an MQTTPairedReceiver.
package org.apache.spark.streaming.mqtt;

import org.apache.spark.streaming.api.java.JavaReceiverInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

import scala.Tuple2;

public final class MQTTUtils {

  private MQTTUtils() {
  }

  /**
   * Stream of (topic, message) pairs from the broker at brokerUrl (e.g. tcp://host:1883) for the given topics.
   * user and password may be null; mqttVersion 0 lets the client choose, 3 is MQTT 3.1, 4 is MQTT 3.1.1.
   */
  public static JavaReceiverInputDStream<Tuple2<String, String>> createPairedStream( JavaStreamingContext jssc,
      String brokerUrl, String[] topics, String clientId, String username, String password, boolean cleanSession,
      int qos, int connectionTimeout, int keepAliveInterval, int mqttVersion ) {
    return jssc.receiverStream( new MQTTPairedReceiver( brokerUrl, topics, clientId, username, password,
      cleanSession, qos, connectionTimeout, keepAliveInterval, mqttVersion ) );
  }
}
