/*
 * Converts each partition of Spark SQL rows into engine rows for one step, mapping values through
 * a StructType mapper and counting every row in the metrics accumulator. The step meta,
 * accumulator and mapper are transient, so getConfig packs each into a serializable value under
 * its own key and setConfig restores it. call needs all three set, by a constructor or by
 * setConfig, before it runs.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.spark.api.TypeMapper;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.spi.KettleRow;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.ObjectStringSerializer;
import org.pentaho.di.engine.spark.util.SerializableStepMeta;
import org.pentaho.di.engine.spark.util.StructTypeMapper;
import org.pentaho.di.trans.step.StepMeta;

public class SparkToKettleRowFunction
  extends ConfigurableFunction<Iterator<Row>, Iterator<org.pentaho.di.engine.api.model.Row>>
  implements FlatMapFunction<Iterator<Row>, org.pentaho.di.engine.api.model.Row> {

  private static final long serialVersionUID = -8387294136003736814L;

  /**
   * These suffixes are appended to the runtime class name, so getConfig and setConfig build the
   * same keys, e.g.
   * "org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction-metricsAccumulator".
   */
  private static final String METRICS_ACCUMULATOR_SERIALIZED_ATT = "-metricsAccumulator";

  private static final String TYPE_MAPPER_SERIALIZED_ATT = "-typeMapper";

  private transient StepMeta stepMeta;

  private transient MetricsAccumulator metricsAccumulator;

  private transient TypeMapper<StructType> typeMapper;

  public SparkToKettleRowFunction() {
  }

  public SparkToKettleRowFunction( StepMeta stepMeta, MetricsAccumulator metricsAccumulator, TypeMapper<StructType>
    typeMapper ) {
    this.stepMeta = stepMeta;
    this.metricsAccumulator = metricsAccumulator;
    this.typeMapper = typeMapper;
  }

  public SparkToKettleRowFunction( StepMeta stepMeta, MetricsAccumulator metricsAccumulator ) {
    // The mapper is derived from the step's own row meta via MetaHelper, while call labels output
    // rows with the parent transformation's field list for the step.
    this( stepMeta, metricsAccumulator, new StructTypeMapper( MetaHelper.getRowMeta( stepMeta ) ) );
  }

  @Override public Iterator<org.pentaho.di.engine.api.model.Row> call( Iterator<Row> rowIterator )
    throws Exception {
    // The output row meta is computed once per partition and shared by every row the returned
    // iterator produces.
    RowMetaInterface rowMeta =
      stepMeta.getParentTransMeta().getStepFields( stepMeta );

    return new Iterator<org.pentaho.di.engine.api.model.Row>() {
      @Override public boolean hasNext() {
        return rowIterator.hasNext();
      }

      @Override public org.pentaho.di.engine.api.model.Row next() {
        // Conversion is lazy: a row is counted as both in and out only when the consumer pulls it
        // through next.
        metricsAccumulator.addRowIn();
        metricsAccumulator.addRowOut();
        Row row = rowIterator.next();
        return new KettleRow( rowMeta, typeMapper.mapValuesFrom( row.schema(), objects( row ) ) );
      }
    };
  }

  /**
   * Copies the row's values by position from 0 to size-1, so an empty row gives an empty array.
   */
  private Object[] objects(  Row row  ){
    return IntStream.range( 0, row.size() )
      .mapToObj( row::get )
      .toArray();
  }

  @Override public Map<String, Serializable> getConfig() {
    return ImmutableMap.of(
      SerializableStepMeta.class.getName(), new SerializableStepMeta( stepMeta ),
      getClass().getName() + METRICS_ACCUMULATOR_SERIALIZED_ATT, metricsAccumulator,
      getClass().getName() + TYPE_MAPPER_SERIALIZED_ATT, ObjectStringSerializer.ser( typeMapper ) );
  }

  @Override public void setConfig( String key, Serializable value ) {
    if ( Objects.equals( key, SerializableStepMeta.class.getName() ) ) {
      SerializableStepMeta delegate = (SerializableStepMeta) value;
      this.stepMeta = delegate.getStepMeta();
    } else if ( Objects.equals( key, getClass().getName() + METRICS_ACCUMULATOR_SERIALIZED_ATT ) ) {
      this.metricsAccumulator = (MetricsAccumulator) value;
    } else if ( Objects.equals( key, getClass().getName() + TYPE_MAPPER_SERIALIZED_ATT ) ) {
      // The mapper travels as a string produced by ObjectStringSerializer, so it is decoded with
      // this class's loader; keys matching none of the three branches are ignored.
      this.typeMapper = (TypeMapper<StructType>) ObjectStringSerializer.deser( value.toString(), getClass().getClassLoader() );
    }
  }
}
