/*
 * Turns each engine row into a Spark SQL row whose values come from a type mapper, often a
 * StructTypeMapper built from row metadata, and counts each row in and out on the metrics
 * accumulator. typeMapper and metricsAccumulator are transient. getConfig exports them under keys
 * built from the runtime class name, with the mapper serialized to a string, and setConfig
 * restores them. call assumes setConfig has run for both keys.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.api.TypeMapper;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.util.ObjectStringSerializer;
import org.pentaho.di.engine.spark.util.StructTypeMapper;

public class KettleToSparkRowFunction extends ConfigurableFunction<Row, org.apache.spark.sql.Row>
  implements Function<Row, org.apache.spark.sql.Row> {

  private static final long serialVersionUID = 1249005474535308786L;

  private transient TypeMapper<StructType> typeMapper;
  private transient MetricsAccumulator metricsAccumulator;

  public KettleToSparkRowFunction( MetricsAccumulator metricsAccumulator, TypeMapper<StructType> typeMapper ) {
    this.metricsAccumulator = metricsAccumulator;
    this.typeMapper = typeMapper;
  }

  /**
   * Builds the mapper from rowMeta, the same metadata RowToSparkDatasetConverter turns into the
   * Dataset schema in its first convert.
   */
  public KettleToSparkRowFunction( RowMetaInterface rowMeta, MetricsAccumulator metricsAccumulator ) {
    this( metricsAccumulator, new StructTypeMapper( rowMeta ) );
  }

  public KettleToSparkRowFunction() {

  }

  @Override
  public org.apache.spark.sql.Row call( Row row ) throws Exception {
    // Both counters move before mapping, so a row that fails in mapValuesTo still counts as out.
    metricsAccumulator.addRowIn();
    metricsAccumulator.addRowOut();
    return RowFactory.create( typeMapper.mapValuesTo( row.getObjects() ) );
  }

  private static final String METRICS_ACCUMULATOR_SERIALIZED_ATT = "_METRICSACCUMULATOR";
  private static final String TYPE_MAPPER_SERIALIZED_ATT = "_TYPEMAPPER";


  @Override
  public Map<String, Serializable> getConfig() {
    // ImmutableMap.of rejects nulls, so metricsAccumulator must be set; the type mapper travels as
    // a string and setConfig rebuilds it.
    return ImmutableMap.of( this.getClass().getName() + METRICS_ACCUMULATOR_SERIALIZED_ATT, metricsAccumulator,
            this.getClass().getName() + TYPE_MAPPER_SERIALIZED_ATT, ObjectStringSerializer.ser( typeMapper ) );
  }

  @Override
  public void setConfig( String key, Serializable value ) {
    if ( Objects.equals( key, this.getClass().getName() + METRICS_ACCUMULATOR_SERIALIZED_ATT ) ) {
      this.metricsAccumulator = (MetricsAccumulator) value;
    } else if ( Objects.equals( key, this.getClass().getName() + TYPE_MAPPER_SERIALIZED_ATT ) ) {
      // Unrecognized keys are ignored; the string from getConfig is decoded with this class's
      // loader.
      this.typeMapper = (TypeMapper<StructType>) ObjectStringSerializer.deser( value.toString(), this.getClass().getClassLoader() );
    }
  }
}
