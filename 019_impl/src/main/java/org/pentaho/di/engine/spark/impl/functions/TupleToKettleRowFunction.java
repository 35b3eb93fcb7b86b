/*
 * Turns each partition of key/value Tuple2 messages into two-field engine rows for one step,
 * counting each message as a row in. The step meta is transient and travels through getConfig as a
 * SerializableStepMeta, while the accumulator is stored as is under its class name; setConfig
 * restores each by key and ignores any other key.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.spi.KettleRow;
import org.pentaho.di.engine.spark.util.SerializableStepMeta;
import org.pentaho.di.trans.step.StepMeta;

import scala.Tuple2;

public class TupleToKettleRowFunction
  extends ConfigurableFunction<Iterator<Tuple2>, Iterator<Row>>
  implements FlatMapFunction<Iterator<Tuple2>, Row> {

  private static final long serialVersionUID = -6483887919649893073L;
  private transient StepMeta stepMeta;
  private MetricsAccumulator metricsAccumulator;

  public TupleToKettleRowFunction() {
  }

  public TupleToKettleRowFunction( StepMeta stepMeta, MetricsAccumulator metricsAccumulator ) {
    this.stepMeta = stepMeta;
    this.metricsAccumulator = metricsAccumulator;
  }

  @Override public Iterator<Row> call( Iterator<Tuple2> messageIterator )
    throws Exception {
    // The row meta is looked up once per partition and shared by every row the iterator yields.
    RowMetaInterface rowMeta =
      stepMeta.getParentTransMeta().getStepFields( stepMeta );

    return new Iterator<Row>() {
      @Override public boolean hasNext() {
        return messageIterator.hasNext();
      }

      @Override public Row next() {
        // Counting happens lazily as rows are pulled, and no row out is recorded here.
        metricsAccumulator.addRowIn();
        return toKettleRow( messageIterator.next(), rowMeta );
      }
    };
  }

  private Row toKettleRow( Tuple2<String, String> message, RowMetaInterface rowMeta ) {
    // The value comes first and the key second, so Tuple2("k", "v") becomes the row ["v", "k"].
    Object[] values = new Object[] { message._2(), message._1() };
    return new KettleRow( rowMeta, values );
  }

  @Override public Map<String, Serializable> getConfig() {
    return ImmutableMap.of( SerializableStepMeta.class.getName(), new SerializableStepMeta( stepMeta ),
      MetricsAccumulator.class.getName(), metricsAccumulator);
  }

  @Override public void setConfig( String key, Serializable value ) {
    if ( Objects.equals( key, SerializableStepMeta.class.getName() ) ) {
      SerializableStepMeta delegate = (SerializableStepMeta) value;
      this.stepMeta = delegate.getStepMeta();
    }
    else if ( Objects.equals( key, MetricsAccumulator.class.getName() ) ) {
      this.metricsAccumulator = (MetricsAccumulator) value;
    }
  }
}
