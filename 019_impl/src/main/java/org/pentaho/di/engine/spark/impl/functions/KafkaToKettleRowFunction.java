/*
 * Converts a partition of Kafka consumer records into rows lazily, one record per next call,
 * counting each as a row in. Each row holds six values in a fixed order, paired with the step's
 * output row metadata, which is fetched once per partition. The step metadata and accumulator
 * travel through getConfig and setConfig, keyed by class names.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.spi.KettleRow;
import org.pentaho.di.engine.spark.util.SerializableStepMeta;
import org.pentaho.di.trans.step.StepMeta;

public class KafkaToKettleRowFunction<K, V> extends ConfigurableFunction<Iterator<ConsumerRecord<K, V>>, Iterator<Row>>
  implements FlatMapFunction<Iterator<ConsumerRecord<K, V>>, Row> {

  private static final long serialVersionUID = 8124440930068633661L;

  private transient StepMeta stepMeta;
  /**
   * Unlike stepMeta this is not transient, yet it is also included in the config map.
   */
  private MetricsAccumulator metricsAccumulator;

  public KafkaToKettleRowFunction() {
    super();
  }

  public KafkaToKettleRowFunction( StepMeta stepMeta, MetricsAccumulator metricsAccumulator ) {
    this.stepMeta = stepMeta;
    this.metricsAccumulator = metricsAccumulator;
  }

  @Override
  public Iterator<Row> call( final Iterator<ConsumerRecord<K, V>> recordIterator ) throws Exception {
    // Resolved once per partition and shared by every row the iterator produces.
    final RowMetaInterface rowMeta = stepMeta.getParentTransMeta().getStepFields( this.stepMeta );
    return new Iterator<Row>() {

      @Override
      public boolean hasNext() {
        return recordIterator.hasNext();
      }

      @Override
      public Row next() {
        metricsAccumulator.addRowIn();
        return toKettleRow( recordIterator.next(), rowMeta );
      }
    };
  }

  private Row toKettleRow( ConsumerRecord record, RowMetaInterface rowMeta ) {
    // Key, value, topic, partition, offset and timestamp must line up with rowMeta's fields by
    // position; the int partition is widened to long. A record in partition 3 at offset 42 gives
    // 3L and 42 in slots 3 and 4.
    Object[] values = { record.key(), record.value(), record.topic(), (long) record.partition(), record.offset(), record.timestamp() };

    return new KettleRow( rowMeta, values );
  }

  @Override
  public Map<String, Serializable> getConfig() {
    return ImmutableMap.of(
        SerializableStepMeta.class.getName(), new SerializableStepMeta( stepMeta ),
        MetricsAccumulator.class.getName(), metricsAccumulator );
  }

  /**
   * Keys are the fully qualified class names used in getConfig; any other key is ignored.
   */
  @Override
  public void setConfig( String key, Serializable value ) {
    if ( Objects.equals( key, SerializableStepMeta.class.getName() ) ) {
      SerializableStepMeta delegate = (SerializableStepMeta) value;
      stepMeta = delegate.getStepMeta();
    } else if ( Objects.equals( key, MetricsAccumulator.class.getName() ) ) {
      metricsAccumulator = (MetricsAccumulator) value;
    }
  }
}
