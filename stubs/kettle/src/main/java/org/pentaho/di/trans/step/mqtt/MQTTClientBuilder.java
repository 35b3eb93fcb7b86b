// Stand-in for the host's MQTT client builder: a paho client connected to the broker with the step's settings
// (text values as the step holds them; blank ones keep paho's defaults).
package org.pentaho.di.trans.step.mqtt;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.pentaho.di.core.util.StringUtil;
import org.pentaho.di.trans.step.BaseStep;

/**
 * Builds a paho MqttClient held in memory under a generated client id, then connects it. Each
 * blank setting keeps paho's default. The qos is stored but never read, because nothing here
 * subscribes.
 */
public final class MQTTClientBuilder {

  private String broker;
  private BaseStep step;
  private String qos;
  private String username;
  private String password;
  private String keepAliveInterval;
  private String connectionTimeout;
  private String cleanSession;
  private String mqttVersion;
  private String automaticReconnect;

  private MQTTClientBuilder() {
  }

  public static MQTTClientBuilder builder() {
    return new MQTTClientBuilder();
  }

  /** host:port, or a URL such as tcp://host:port */
  public MQTTClientBuilder withBroker( String broker ) {
    this.broker = broker;
    return this;
  }

  /** the step whose log tells of the connection */
  public MQTTClientBuilder withStep( BaseStep step ) {
    this.step = step;
    return this;
  }

  /** quality of service of the subscriptions made with the client (0, 1 or 2) */
  public MQTTClientBuilder withQos( String qos ) {
    this.qos = qos;
    return this;
  }

  public MQTTClientBuilder withUsername( String username ) {
    this.username = username;
    return this;
  }

  public MQTTClientBuilder withPassword( String password ) {
    this.password = password;
    return this;
  }

  public MQTTClientBuilder withKeepAliveInterval( String keepAliveInterval ) {
    this.keepAliveInterval = keepAliveInterval;
    return this;
  }

  public MQTTClientBuilder withConnectionTimeout( String connectionTimeout ) {
    this.connectionTimeout = connectionTimeout;
    return this;
  }

  public MQTTClientBuilder withCleanSession( String cleanSession ) {
    this.cleanSession = cleanSession;
    return this;
  }

  public MQTTClientBuilder withMqttVersion( String mqttVersion ) {
    this.mqttVersion = mqttVersion;
    return this;
  }

  public MQTTClientBuilder withAutomaticReconnect( String automaticReconnect ) {
    this.automaticReconnect = automaticReconnect;
    return this;
  }

  /** A client connected to the broker; an unreachable broker throws. */
  public MqttClient buildAndConnect() throws MqttException {
    String url = broker.contains( "://" ) ? broker : "tcp://" + broker;
    MqttConnectOptions options = new MqttConnectOptions();
    if ( !StringUtil.isEmpty( cleanSession ) ) {
      // Either "true" or "Y", in any case, turns clean session on; any other non-blank text, such
      // as "N", turns it off.
      options.setCleanSession( Boolean.parseBoolean( cleanSession ) || "Y".equalsIgnoreCase( cleanSession ) );
    }
    if ( !StringUtil.isEmpty( keepAliveInterval ) ) {
      options.setKeepAliveInterval( Integer.parseInt( keepAliveInterval ) );
    }
    if ( !StringUtil.isEmpty( connectionTimeout ) ) {
      options.setConnectionTimeout( Integer.parseInt( connectionTimeout ) );
    }
    if ( !StringUtil.isEmpty( mqttVersion ) ) {
      options.setMqttVersion( Integer.parseInt( mqttVersion ) );
    }
    if ( !StringUtil.isEmpty( automaticReconnect ) ) {
      options.setAutomaticReconnect( Boolean.parseBoolean( automaticReconnect ) );
    }
    if ( !StringUtil.isEmpty( username ) ) {
      options.setUserName( username );
    }
    if ( !StringUtil.isEmpty( password ) ) {
      options.setPassword( password.toCharArray() );
    }
    if ( step != null ) {
      step.logDebug( "Connecting to MQTT broker " + url );
    }
    MqttClient client = new MqttClient( url, MqttAsyncClient.generateClientId(), new MemoryPersistence() );
    client.connect( options );
    return client;
  }
}
