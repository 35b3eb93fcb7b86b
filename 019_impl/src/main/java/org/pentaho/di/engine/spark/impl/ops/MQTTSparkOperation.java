/*
 * Builds a Spark streaming input from an MQTT broker and turns each received batch into engine
 * rows. The constructor applies the transformation's variables to the step's MQTTConsumerMeta.
 * buildStream then parses that meta's string settings into typed options, checks the broker with a
 * short-lived client, and opens a paired stream through Spark's MQTT utilities. If either the
 * check or the stream creation throws, an operation error event is sent and null is returned.
 * mapPartitions converts each batch with TupleToKettleRowFunction.
 */
package org.pentaho.di.engine.spark.impl.ops;

import java.util.function.Supplier;

import org.apache.commons.lang.BooleanUtils;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.mqtt.MQTTUtils;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.pentaho.di.core.util.StringUtil;
import org.pentaho.di.core.util.serialization.BaseSerializingMeta;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkStreamingOperation;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.functions.TupleToKettleRowFunction;
import org.pentaho.di.engine.spark.impl.functions.WaitForeverFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.mqtt.MQTTClientBuilder;
import org.pentaho.di.trans.step.mqtt.MQTTConsumerMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTSparkOperation extends BaseSparkStreamingOperation {

  private final Logger LOG = LoggerFactory.getLogger( BaseSparkStreamingOperation.class );
  /**
   * Marked transient, so Java serialization of this operation leaves it out; only buildStream and
   * verifyMqttConnection read it.
   */
  protected final transient MQTTConsumerMeta mqttConsumerMeta;
  private final StepMeta stepMeta;

  public MQTTSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                             JavaSparkContext sparkContext, ExecutionContext ctx ) {
    super( operation, transformation, stepMeta, sparkContext, ctx );
    this.stepMeta = stepMeta;
    BaseSerializingMeta serializingMeta = MetaHelper
      .getTypedStepMeta( stepMeta, MQTTConsumerMeta.class );

    // The meta returned by withVariables, with the inherited transMeta's variables applied, is
    // what every later getter reads.
    mqttConsumerMeta = (MQTTConsumerMeta) serializingMeta.withVariables( transMeta );
  }

  public static SparkOperationFactory factory() {
    // Registers the constructor together with the two function classes that this operation's
    // streaming path uses.
    return new SparkOperationFactory( MQTTSparkOperation::new,
      TupleToKettleRowFunction::new, WaitForeverFunction::new );
  }

  protected JavaInputDStream buildStream() {

    // Blank username or password becomes null, so no credentials are passed to the stream.
    String username = StringUtil.isEmpty( mqttConsumerMeta.getUsername() ) ? null : mqttConsumerMeta.getUsername();
    String password = StringUtil.isEmpty( mqttConsumerMeta.getPassword() ) ? null : mqttConsumerMeta.getPassword();
    // A blank setting defaults to a clean session; otherwise BooleanUtils decides, so "false" or
    // any text it does not recognise gives false.
    boolean cleanSession = StringUtil.isEmpty( mqttConsumerMeta.getCleanSession() ) ? true :
      BooleanUtils.toBoolean( mqttConsumerMeta.getCleanSession() );
    // Defaults when blank are QoS 0, timeout 30, keep-alive 60 and version 0. Parsing happens
    // before the try, so non-numeric text such as "abc" throws NumberFormatException out of
    // buildStream rather than becoming an error event.
    int qosLevel = StringUtil.isEmpty( mqttConsumerMeta.getQos() ) ? 0 :
                    Integer.parseInt( mqttConsumerMeta.getQos() );
    int connectionTimeout = StringUtil.isEmpty( mqttConsumerMeta.getConnectionTimeout() ) ? 30 :
                    Integer.parseInt( mqttConsumerMeta.getConnectionTimeout() );
    int keepAliveInterval = StringUtil.isEmpty( mqttConsumerMeta.getKeepAliveInterval() ) ? 60 :
                    Integer.parseInt( mqttConsumerMeta.getKeepAliveInterval() );
    int mqttVersion = StringUtil.isEmpty( mqttConsumerMeta.getMqttVersion() ) ? 0 :
                    Integer.parseInt( mqttConsumerMeta.getMqttVersion() );

    operationLogger.debug( "Clean Session value: " + cleanSession );
    operationLogger.debug( "QOS Level value: " + qosLevel );
    operationLogger.debug( "Connection Timeout value: " + connectionTimeout );
    operationLogger.debug( "Keep Alive Interval value: " + keepAliveInterval );
    operationLogger.debug( "MQTT Version value: " + mqttVersion );

    try {
      // Runs before the stream is created, so a broker that cannot be reached fails inside the try
      // and is reported as an error event.
      verifyMqttConnection();
      return MQTTUtils.createPairedStream(
              javaStreamingContext,
              "tcp://" + mqttConsumerMeta.getMqttServer(),
              mqttConsumerMeta.getTopics().toArray( new String[0] ),
              MqttAsyncClient.generateClientId(),
              username,
              password,
              cleanSession,
              qosLevel,
              connectionTimeout,
              keepAliveInterval,
              mqttVersion
      );
    } catch ( Exception e ) {
      // Reports the failure under this operation's UUID and returns null instead of rethrowing.
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
      return null;
    }
  }

  // connects once and disconnects again, so an unreachable broker fails here
  void verifyMqttConnection() throws MqttException {
    // Passes the raw string settings instead of the values parsed in buildStream, and sets
    // automatic reconnect to false.
    MqttClient mqttClient = MQTTClientBuilder.builder()
            .withBroker( mqttConsumerMeta.getMqttServer() )
            .withStep( Util.getTypedStep( stepMeta , BaseStep.class ) )
            .withQos( mqttConsumerMeta.getQos() )
            .withUsername( mqttConsumerMeta.getUsername() )
            .withPassword( mqttConsumerMeta.getPassword() )
            .withKeepAliveInterval( mqttConsumerMeta.getKeepAliveInterval() )
            .withConnectionTimeout( mqttConsumerMeta.getConnectionTimeout() )
            .withCleanSession( mqttConsumerMeta.getCleanSession() )
            .withMqttVersion( mqttConsumerMeta.getMqttVersion() )
            .withAutomaticReconnect( Boolean.FALSE.toString() )
            .buildAndConnect();
    try {
      mqttClient.disconnect();
    } finally {
      // Close sits in finally, so the client is closed even when disconnect throws.
      mqttClient.close();
    }
  }

  protected JavaRDD<Row> mapPartitions( JavaRDD javaRDD ) {
    // Each partition of received tuples becomes engine rows, with metrics going to the
    // subscriber's accumulator. The function is registered under the parent step id of the
    // inherited consumerMeta.
    return javaRDD.mapPartitions( new TupleToKettleRowFunction( consumerMeta.getParentStepMeta(), subscriber
      .getMetricsAccumulator() )
      .asRegisteredFunction( consumerMeta.getParentStepMeta().getStepID() )
      .toFlatMap() );
  }
}
