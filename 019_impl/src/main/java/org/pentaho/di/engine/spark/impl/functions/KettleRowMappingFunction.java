/*
 * Reorders each incoming row into the field order that the transformation declares for one step,
 * as a Spark flatMap over a partition. call reads the step's output fields once per partition and
 * returns a lazy iterator that converts a row only when next is called. getConfig and setConfig
 * carry the step metadata, wrapped in SerializableStepMeta, and the accumulator. stepMeta is
 * transient, so after Java serialization setConfig must restore it before call runs.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.spi.KettleRow;
import org.pentaho.di.engine.spark.util.SerializableStepMeta;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.step.StepMeta;

public class KettleRowMappingFunction extends ConfigurableFunction<Iterator<Row>, Iterator<Row>>
  implements FlatMapFunction<Iterator<Row>, Row> {

  private static final long serialVersionUID = 7659889265814619250L;
  private static final Class<?> PKG = KettleRowMappingFunction.class;
  private static final String FIELD_NOT_FOUND = "KettleRowMappingFunction.CantFindField";
  private transient StepMeta stepMeta;
  private MetricsAccumulator metricsAccumulator;

  public KettleRowMappingFunction() {
  }

  public KettleRowMappingFunction( StepMeta stepMeta, MetricsAccumulator metricsAccumulator ) {
    this.stepMeta = stepMeta;
    this.metricsAccumulator = metricsAccumulator;
  }

  @Override
  public Iterator<Row> call( Iterator<Row> rowIterator ) throws Exception {
    // Resolved once per call, not once per row; every row in the partition is mapped against this
    // same field list.
    final RowMetaInterface rowMeta = stepMeta.getParentTransMeta().getStepFields( stepMeta );
    return new Iterator<Row>() {
      @Override public boolean hasNext() {
        return rowIterator.hasNext();
      }

      // Each call pulls exactly one source row; if toKettleRow throws, the row has been counted in
      // but not out.
      @Override public Row next() {
        metricsAccumulator.addRowIn();
        Row row = toKettleRow( rowIterator.next(), rowMeta );
        metricsAccumulator.addRowOut();
        return row;
      }
    };
  }

  /**
   * Matches names case-insensitively and emits values in rowMeta order, dropping source columns
   * that rowMeta does not name. Example: columns [ID, Name] with fields [name, id] give [Name
   * value, ID value].
   */
  private Row toKettleRow( Row row, RowMetaInterface rowMeta ) {
    List<String> columnNames = row.getColumnNames().stream().map( String::toLowerCase ).collect( Collectors.toList() );
    List<Object> values = rowMeta.getValueMetaList().stream().map( meta -> {
      // indexOf returns the first match, so two columns that differ only in case resolve to the
      // earlier one.
      int rowIndex = columnNames.indexOf( meta.getName().toLowerCase() );
      if ( -1 == rowIndex ) {
        throw new NoSuchElementException(
          BaseMessages.getString( PKG, FIELD_NOT_FOUND, meta.getName() ) );
      }
      return row.getObjects()[ rowIndex ];
    } ).collect( Collectors.toList() );
    return new KettleRow( rowMeta, values.toArray() );
  }

  /**
   * ImmutableMap.of rejects null values, so a null metricsAccumulator makes this throw.
   */
  public Map<String, Serializable> getConfig() {
    return ImmutableMap.of( SerializableStepMeta.class.getName(), new SerializableStepMeta( stepMeta ),
      MetricsAccumulator.class.getName(), metricsAccumulator );
  }

  /**
   * Keys other than the two class names are ignored; a value of the wrong type fails with
   * ClassCastException.
   */
  public void setConfig( String key, Serializable value ) {
    if ( Objects.equals( key, SerializableStepMeta.class.getName() ) ) {
      SerializableStepMeta delegate = (SerializableStepMeta) value;
      this.stepMeta = delegate.getStepMeta();
    } else if ( Objects.equals( key, MetricsAccumulator.class.getName() ) ) {
      this.metricsAccumulator = (MetricsAccumulator) value;
    }
  }

}
