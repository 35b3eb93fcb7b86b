/*
 * Builds a Kafka direct stream for a Kafka consumer step and turns each batch into Kettle rows.
 * buildStream resolves variables in the step's settings, splits its configuration between Spark
 * settings and Kafka consumer parameters, and subscribes to the configured topics. mapPartitions
 * converts the records of each partition with KafkaToKettleRowFunction and records metrics through
 * the subscriber's accumulator.
 */
package org.pentaho.di.engine.spark.impl.ops;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.pentaho.big.data.kettle.plugins.kafka.KafkaConsumerInputMeta;
import org.pentaho.di.core.osgi.api.NamedClusterOsgi;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkStreamingOperation;
import org.pentaho.di.engine.spark.impl.functions.KafkaToKettleRowFunction;
import org.pentaho.di.engine.spark.impl.functions.WaitForeverFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.step.StepMeta;

public class KafkaSparkOperation extends BaseSparkStreamingOperation {
  /**
   * transient, so it is left out when the operation is serialized.
   */
  protected final transient KafkaConsumerInputMeta kafkaConsumerMeta;

  private static final String SPARK_PROP_PREFIX = "spark.";

  public KafkaSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                              JavaSparkContext sparkContext,
                              ExecutionContext executionContext ) {
    super( operation, transformation, stepMeta, sparkContext, executionContext );
    kafkaConsumerMeta = MetaHelper.getTypedStepMeta( stepMeta, KafkaConsumerInputMeta.class );
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( KafkaSparkOperation::new,
      new Supplier[]{ KafkaToKettleRowFunction::new, WaitForeverFunction::new } );

  }


  protected JavaInputDStream buildStream() {

    Map<String, Object> kafkaParams = new HashMap<>();
    SparkConf sparkConf = this.sparkContext.sc().conf();

    // Each configuration value is variable-substituted; keys starting with spark. are set on the
    // running SparkConf, and all other keys become Kafka consumer parameters.
    kafkaConsumerMeta.getConfig().entrySet().forEach( entry -> {
      String propertyValue = transMeta.environmentSubstitute( entry.getValue() );

      if ( entry.getKey().startsWith( SPARK_PROP_PREFIX ) ) {
        sparkConf.set( entry.getKey(), propertyValue );
      } else {
        kafkaParams.put( entry.getKey(), propertyValue );
      }
    } );

    // For CLUSTER connections bootstrap.servers comes from the named cluster, otherwise from the
    // step's direct setting; either value is variable-substituted.
    if ( KafkaConsumerInputMeta.ConnectionType.CLUSTER
      .equals( kafkaConsumerMeta.getConnectionType() ) ) {
      NamedClusterOsgi namedCluster = transMeta.getNamedClusterServiceOsgi()
        .getNamedClusterByName( transMeta.environmentSubstitute( kafkaConsumerMeta.getClusterName() ),
                transMeta.getEmbeddedMetaStore() );
      // These puts follow the config loop, so they override any same-named entry from the step
      // configuration, such as a configured group.id.
      kafkaParams.put( "bootstrap.servers",
            transMeta.environmentSubstitute( namedCluster.getKafkaBootstrapServers() ) );
    } else {
      kafkaParams.put( "bootstrap.servers",
          transMeta.environmentSubstitute( kafkaConsumerMeta.getDirectBootstrapServers() ) );
    }

    // Deserializer class names follow the output types chosen for the key and message fields.
    kafkaParams.put( "key.deserializer",
              kafkaConsumerMeta.getKeyField().getOutputType().getKafkaDeserializerClass() );
    kafkaParams.put( "value.deserializer",
              kafkaConsumerMeta.getMessageField().getOutputType().getKafkaDeserializerClass() );

    kafkaParams.put( "group.id", transMeta.environmentSubstitute( kafkaConsumerMeta.getConsumerGroup() ) );
    // Offsets are committed automatically by the Kafka consumer.
    kafkaParams.put( "enable.auto.commit", true );

    // Topic names may hold variables and are resolved one by one.
    List<String> topics = kafkaConsumerMeta.getTopics();
    topics = topics.stream()
        .map( transMeta::environmentSubstitute )
        .collect( Collectors.toList() );
    // PreferConsistent spreads topic partitions evenly across available executors, and Subscribe
    // uses the collected parameters for every listed topic.
    return KafkaUtils.createDirectStream(
        this.javaStreamingContext,
              LocationStrategies.PreferConsistent(),
        ConsumerStrategies.Subscribe( topics, kafkaParams ) );
  }

  @Override
  protected JavaRDD<Row> mapPartitions( JavaRDD javaRDD ) {
    // Records of each partition are converted by KafkaToKettleRowFunction, registered under the
    // consumer step's ID and flattened into rows.
    return javaRDD.mapPartitions( new KafkaToKettleRowFunction<>( consumerMeta.getParentStepMeta(),
      subscriber.getMetricsAccumulator() )
      .asRegisteredFunction( consumerMeta.getParentStepMeta().getStepID() ).toFlatMap() );
  }
}
