/*
 * Sorts incoming Kettle rows on the step's configured fields through Spark SQL. apply converts the
 * input RDD to a Dataset using the row metadata found for this operation. It builds one ordering
 * Column per sort field, applying upper-casing for case-insensitive string fields and desc for
 * descending ones. It then orders the Dataset and maps each partition back into Kettle rows. The
 * metrics accumulator taken from the subscriber is used by both the inbound and the outbound
 * conversion, and the factory registers both conversion functions.
 */
package org.pentaho.di.engine.spark.impl.ops;

import java.util.Optional;
import java.util.stream.IntStream;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.functions.KettleToSparkRowFunction;
import org.pentaho.di.engine.spark.impl.functions.RowToSparkDatasetConverter;
import org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.sort.SortRowsMeta;

public class SortSparkOperation extends BaseSparkOperation {

  private static final long serialVersionUID = 1778585150509557393L;
  private final SortRowsMeta sortMeta;

  private final JavaSparkContext sparkContext;
  private final RowMetaInterface rowMeta;
  /**
   * This starts as an empty accumulator and is replaced by the subscriber's accumulator at the
   * start of apply.
   */
  private MetricsAccumulator metricsAccumulator = MetricsAccumulator.empty();

  private SortSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta, JavaSparkContext sparkContext,
                             ExecutionContext executionContext ) {
    super( operation );
    sortMeta = MetaHelper.getTypedStepMeta( stepMeta, SortRowsMeta.class );
    // The row metadata is looked up by this operation's id, and it gives the schema that the
    // Dataset conversion uses.
    rowMeta = MetaHelper.getRowMeta( MetaHelper.getTransMeta( transformation ), operation.getId() );
    this.sparkContext = sparkContext;
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( SortSparkOperation::new, SparkToKettleRowFunction::new, KettleToSparkRowFunction::new );
  }

  @Override
  public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @Override
  public void apply( Subscriber subscriber ) {
    metricsAccumulator = subscriber.getMetricsAccumulator();
    // When there is no upstream input, an empty RDD is sorted, so the output is empty instead of
    // an exception.
    JavaRDD<Row> input = subscriber.getInput().orElseGet( sparkContext::emptyRDD );
    Dataset<org.apache.spark.sql.Row> dataFrame =
      RowToSparkDatasetConverter.convert( input, rowMeta, sortMeta.getParentStepMeta().getStepID(), metricsAccumulator );
    StructType schema = dataFrame.schema();
    String[] fieldNames = sortMeta.getFieldName();
    boolean[] ascending = sortMeta.getAscending();
    boolean[] caseSensitive = sortMeta.getCaseSensitive();
    // fieldNames, ascending and caseSensitive are read at the same index i, so the two flag arrays
    // must be at least as long as fieldNames.
    Column[] columns = IntStream.range( 0, fieldNames.length ).mapToObj( i -> {
      // getFieldIndex returns a Scala Option, and its get() throws NoSuchElementException when a
      // configured sort field is not in the converted schema.
      DataType dataType = schema.fields()[ (Integer) schema.getFieldIndex( fieldNames[i] ).get() ].dataType();
      Column column = functions.col( fieldNames[i] );
      // case-insensitive sorting only applies to string columns
      if ( DataTypes.StringType.equals( dataType ) ) {
        // Only the sort expression is upper-cased, for example "b", "A", "a" order as A/a before
        // b. The output rows still carry their original values, because orderBy does not add the
        // expression as a column.
        column = caseSensitive[i] ? column : functions.upper( column );
      }
      if ( !ascending[i] ) {
        // desc wraps the possibly upper-cased expression, so descending and case-insensitive can
        // be combined.
        column = column.desc();
      }
      return column;
    } ).toArray( Column[]::new );
    // The columns keep the configured field order, so the first field is the primary key and later
    // ones only break ties.
    Dataset<org.apache.spark.sql.Row> sortedDataFrame = dataFrame.orderBy( columns );
    JavaRDD<org.apache.spark.sql.Row> rowJavaRDD = sortedDataFrame.toJavaRDD();
    // Each partition of sorted Spark rows is turned back into Kettle rows by the step's registered
    // function, counted on the same accumulator.
    JavaRDD<Row> output = rowJavaRDD.mapPartitions(
      new SparkToKettleRowFunction( sortMeta.getParentStepMeta(), metricsAccumulator ).asRegisteredFunction( sortMeta.getParentStepMeta().getStepID() ).toFlatMap() );
    subscriber.setOutput( output );
  }
}
