/*
 * Converts each engine row into a Spark SQL row by passing its values through a type mapper, and
 * counts every row both in and out on the metrics accumulator. Both fields are transient, so Java
 * serialization drops them. getConfig exports them as key/value pairs, turning the type mapper
 * into a string with ObjectStringSerializer, and setConfig restores them one key at a time. call
 * needs both restored first.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.api.TypeMapper;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.util.ObjectStringSerializer;

public class KettleToFormatRowFunction extends ConfigurableFunction<Row, org.apache.spark.sql.Row>
  implements Function<Row, org.apache.spark.sql.Row> {

  private static final long serialVersionUID = 1249005474535308786L;
  private static final String METRICS_ACCUMULATOR_SERIALIZED_ATT = "_METRICSACCUMULATOR";
  private static final String TYPE_MAPPER_SERIALIZED_ATT = "_TYPEMAPPER";

  private transient TypeMapper<StructType> typeMapper;
  private transient MetricsAccumulator metricsAccumulator;

  public KettleToFormatRowFunction( MetricsAccumulator metricsAccumulator, TypeMapper<StructType> typeMapper ) {
    this.metricsAccumulator = metricsAccumulator;
    this.typeMapper = typeMapper;
  }

  public KettleToFormatRowFunction() {

  }

  @Override
  public org.apache.spark.sql.Row call( Row row ) throws Exception {
    // Both counters move before mapping, so a row whose mapping throws is still counted as output.
    metricsAccumulator.addRowIn();
    metricsAccumulator.addRowOut();
    return RowFactory.create( typeMapper.mapValuesTo( row.getObjects() ) );
  }


  @Override
  public Map<String, Serializable> getConfig() {
    // Keys are prefixed with the runtime class name, so getConfig and setConfig agree for a
    // subclass too, but they differ from keys built by any other class.
    return ImmutableMap.of( this.getClass().getName() + METRICS_ACCUMULATOR_SERIALIZED_ATT, metricsAccumulator,
            this.getClass().getName() + TYPE_MAPPER_SERIALIZED_ATT, ObjectStringSerializer.ser( typeMapper ) );
  }

  @Override
  public void setConfig( String key, Serializable value ) {
    if ( Objects.equals( key, this.getClass().getName() + METRICS_ACCUMULATOR_SERIALIZED_ATT ) ) {
      this.metricsAccumulator = (MetricsAccumulator) value;
    } else if ( Objects.equals( key, this.getClass().getName() + TYPE_MAPPER_SERIALIZED_ATT ) ) {
      // value.toString() recovers the string made by ObjectStringSerializer.ser in getConfig; this
      // class's loader resolves the mapper's classes.
      this.typeMapper = (TypeMapper<StructType>) ObjectStringSerializer.deser( value.toString(), this.getClass().getClassLoader() );
    }
  }
}
