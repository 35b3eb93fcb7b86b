// Stand-in for the receiver behind the Spark MQTT stream (not served for Scala 2.12): subscribes to the
// topics with the paho client and stores each message as a (topic, message) pair; a lost connection
// restarts the receiver.
package org.apache.spark.streaming.mqtt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.spark.storage.StorageLevel;
import org.apache.spark.streaming.receiver.Receiver;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import scala.Tuple2;

/**
 * Connects on a daemon thread rather than in the start call, subscribes every topic at the one
 * configured QoS and decodes each payload as UTF-8. A failed connect or subscribe asks Spark to
 * restart the receiver.
 */
public class MQTTPairedReceiver extends Receiver<Tuple2<String, String>> implements MqttCallback {

  private static final long serialVersionUID = 1L;

  private final String brokerUrl;
  private final String[] topics;
  private final String clientId;
  private final String username;
  private final String password;
  private final boolean cleanSession;
  private final int qos;
  private final int connectionTimeout;
  private final int keepAliveInterval;
  private final int mqttVersion;
  /**
   * Transient, so the paho client is not serialized with the receiver; volatile, because the
   * connect thread sets it and onStop reads it.
   */
  private transient volatile MqttClient client;

  public MQTTPairedReceiver( String brokerUrl, String[] topics, String clientId, String username, String password,
                             boolean cleanSession, int qos, int connectionTimeout, int keepAliveInterval,
                             int mqttVersion ) {
    super( StorageLevel.MEMORY_AND_DISK_SER() );
    this.brokerUrl = brokerUrl;
    this.topics = topics;
    this.clientId = clientId;
    this.username = username;
    this.password = password;
    this.cleanSession = cleanSession;
    this.qos = qos;
    this.connectionTimeout = connectionTimeout;
    this.keepAliveInterval = keepAliveInterval;
    this.mqttVersion = mqttVersion;
  }

  @Override public void onStart() {
    // onStart must not block: the connection is made on a thread of its own
    Thread connector = new Thread( this::connect, "MQTT receiver " + clientId );
    connector.setDaemon( true );
    connector.start();
  }

  private void connect() {
    try {
      MqttConnectOptions options = new MqttConnectOptions();
      options.setCleanSession( cleanSession );
      options.setConnectionTimeout( connectionTimeout );
      options.setKeepAliveInterval( keepAliveInterval );
      options.setMqttVersion( mqttVersion );
      if ( username != null ) {
        options.setUserName( username );
      }
      if ( password != null ) {
        options.setPassword( password.toCharArray() );
      }
      MqttClient mqttClient = new MqttClient( brokerUrl, clientId, new MemoryPersistence() );
      mqttClient.setCallback( this );
      mqttClient.connect( options );
      int[] qosLevels = new int[ topics.length ];
      Arrays.fill( qosLevels, qos );
      mqttClient.subscribe( topics, qosLevels );
      client = mqttClient;
    } catch ( MqttException e ) {
      restart( "Could not subscribe to " + Arrays.toString( topics ) + " at " + brokerUrl, e );
    }
  }

  @Override public void onStop() {
    MqttClient mqttClient = client;
    client = null;
    if ( mqttClient != null ) {
      try {
        if ( mqttClient.isConnected() ) {
          mqttClient.disconnect();
        }
        mqttClient.close();
      } catch ( MqttException e ) {
        reportError( "Could not disconnect from " + brokerUrl, e );
      }
    }
  }

  @Override public void messageArrived( String topic, MqttMessage message ) {
    store( new Tuple2<>( topic, new String( message.getPayload(), StandardCharsets.UTF_8 ) ) );
  }

  @Override public void connectionLost( Throwable cause ) {
    restart( "Connection to " + brokerUrl + " lost", cause );
  }

  @Override public void deliveryComplete( IMqttDeliveryToken token ) {
  }
}
