/*
 * Runs a unique-rows step on Spark SQL. apply maps the step metadata to a UniqueRowsAelMeta
 * through the subclass hook and validates it against the subscriber's expected outputs. It then
 * converts the incoming Kettle rows to a DataFrame and lets UniqueRowsSparkSqlBuilder generate the
 * queries. Each query result is mapped back to Kettle rows for the subscriber. The row metadata
 * and field lists are fixed at construction. The metrics accumulator is taken from the subscriber
 * on each apply and shared by the input and output conversions.
 */
package org.pentaho.di.engine.spark.impl.ops.uniquerows;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.Field;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.functions.RowToSparkDatasetConverter;
import org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.builder.UniqueRowsSparkSqlBuilder;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsAelMeta;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsAelMetaValidator;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.StructTypeMapper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseUniqueRowsSparkOperation extends BaseSparkOperation {

  private static final long serialVersionUID = 1778585150509557393L;
  private final Logger LOG = LoggerFactory.getLogger( BaseUniqueRowsSparkOperation.class );

  /**
   * Passed to the SQL builder as the table name under which the incoming rows are queried.
   */
  private static final String TABLE_NAME_UNIQUE_ROWS_INPUT = "uniqueRowsInput";
  private static final String TABLE_NAME_UNIQUE_ROWS_OUTPUT = "uniqueRowsOutput";

  private static final String LOG_MESSAGE_PRINT_DATAFRAME_INCOMMING_ROWS = "Unique Rows DataFrame Schema - "
      + "Incomming Rows";
  private static final String LOG_MESSAGE_PRINT_DATAFRAME_OUTGOIING_ROWS = "Unique Rows DataFrame Schema - "
      + "Result Outgoing Rows";
  private static final String LOG_MESSAGE_PRINT_DATAFRAME_REJECTED_ROWS = "Rejected Rows DataFrame Schema - "
      + "Result Rejected Rows";
  private static final String LOG_MESSAGE_PRINT_SQL_QUERY = "Executing the following Spark SQL Query for Unique Rows "
      + "transformation ";
  private static final String LOG_MESSAGE_PRINT_SQL_QUERY_REJECTED_ROWS = "Executing the following Spark SQL Query for "
      + "Rejected Rows transformation ";

  protected final StepMetaInterface stepMetaInterface;
  protected final JavaSparkContext sparkContext;
  protected final Operation operation;

  /**
   * The input schema is the fields arriving from the previous steps, while the output schema is
   * this step's own row metadata, both looked up by operation id. They are resolved once here and
   * reused by every apply call.
   */
  protected final RowMetaInterface inRowMeta;
  protected final RowMetaInterface outRowMeta;
  protected final List<Field> inRowFields;
  protected final List<Field> outRowFields;

  /**
   * Holds an empty accumulator until apply replaces it with the subscriber's, so conversions made
   * before apply record no metrics.
   */
  protected MetricsAccumulator metricsAccumulator = MetricsAccumulator.empty();

  protected BaseUniqueRowsSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                          JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation );
    stepMetaInterface = stepMeta.getStepMetaInterface();
    inRowMeta = MetaHelper.getPrevStepFields( MetaHelper.getTransMeta( transformation ), operation.getId() );
    outRowMeta = MetaHelper.getRowMeta( MetaHelper.getTransMeta( transformation ), operation.getId() );
    inRowFields = StructTypeMapper.from( inRowMeta );
    outRowFields = StructTypeMapper.from( outRowMeta );
    this.sparkContext = sparkContext;
    this.operation = operation;
  }

  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @Override public String getId() {
    return operation.getId();
  }

  /**
   * Duplicate rows are produced and published to the error output before the unique rows go to the
   * normal output. Only the unique rows are published when redirection is off.
   */
  public void apply( SparkOperation.Subscriber subscriber ) {

    UniqueRowsSparkSqlBuilder sparkSqlBuilder = null;
    String sqlQuery = null;

    Dataset<Row> inputRowsDataFrame = null;
    Dataset<Row> outputUniqueRowsDataFrame = null;
    Dataset<Row> outputRejectedRowsDataFrame = null;

    Set<SparkOperation> expectedOutputs = subscriber.getExpectedOutputs();
    Set<SparkOperation> expectedErrorOutputs = subscriber.getExpectedErrorOutputs();

    UniqueRowsAelMeta uniqueRowsAelMeta = mapToUniqueRowsAelMeta( inRowMeta, outRowMeta );

    // Validation runs before any DataFrame is built, so an invalid configuration or unexpected
    // output wiring is reported before Spark work is planned.
    UniqueRowsAelMetaValidator.init( uniqueRowsAelMeta, expectedOutputs, expectedErrorOutputs )
        .validate();

    // The accumulator must be set before the input and output conversions below, since each of
    // them receives it.
    metricsAccumulator = subscriber.getMetricsAccumulator();

    // Create a DataFrame for the input incomming rows from the connected previous step
    inputRowsDataFrame = getInputRowsDataFrame( subscriber, metricsAccumulator );

    // Build the corresponding Spark SQL query to execute
    sparkSqlBuilder = UniqueRowsSparkSqlBuilder.init( uniqueRowsAelMeta, TABLE_NAME_UNIQUE_ROWS_INPUT, inRowFields,
        inputRowsDataFrame );

    SparkSession spark = Util.getSparkSession();
    // The builder is shared by both queries; only its boolean argument differs, so both results
    // derive from the same input DataFrame and field list.
    if ( uniqueRowsAelMeta.isRedirectDuplicateRow() ) {
      outputRejectedRowsDataFrame = executeSqlGetDuplicateRows( spark, uniqueRowsAelMeta, sparkSqlBuilder );
      JavaRDD<org.pentaho.di.engine.api.model.Row> rejectedRowsOutput =
          getOutputJavaRddRow( outputRejectedRowsDataFrame, metricsAccumulator );
      subscriber.setErrorOutput( rejectedRowsOutput );
    }

    // The unique-rows output is produced on every call, whether or not duplicates are redirected.
    outputUniqueRowsDataFrame = executeSqlGetUniqueRows( spark, uniqueRowsAelMeta, sparkSqlBuilder );
    JavaRDD<org.pentaho.di.engine.api.model.Row> uniqueRowsOutput =
        getOutputJavaRddRow( outputUniqueRowsDataFrame, metricsAccumulator );
    subscriber.setOutput( uniqueRowsOutput );
  }

  // Create a DataFrame for the input incomming rows from the connected previous step
  protected Dataset<Row> getInputRowsDataFrame( SparkOperation.Subscriber subscriber,
                                                MetricsAccumulator metricsAccumulator ) {

    // With no upstream input, an empty RDD is converted instead, so the query still runs against
    // the input schema and yields no rows.
    JavaRDD<org.pentaho.di.engine.api.model.Row> inputRowsRDD =
        subscriber.getInput().orElseGet( sparkContext::emptyRDD );

    Dataset<Row> inputRowsDataFrame = RowToSparkDatasetConverter.convert( inputRowsRDD, inRowMeta,
        stepMetaInterface.getParentStepMeta().getStepID(), metricsAccumulator );
    logDataFrame( inputRowsDataFrame, LOG_MESSAGE_PRINT_DATAFRAME_INCOMMING_ROWS );

    return inputRowsDataFrame;
  }

  // Get Unique Rows
  protected Dataset<Row> executeSqlGetUniqueRows( SparkSession spark, UniqueRowsAelMeta uniqueRowsAelMeta,
                                                  UniqueRowsSparkSqlBuilder sparkSqlBuilder ) {

    Dataset<Row> outputUniqueRowsDataFrame = null;
    // The false flag asks the builder for the unique-rows query. executeSqlGetDuplicateRows passes
    // true for the duplicate rows.
    String sqlQuery = sparkSqlBuilder.buildUniqueRowsSparkSqlQuery( false );
    logSqlQuery( sqlQuery,  LOG_MESSAGE_PRINT_SQL_QUERY + "'" + uniqueRowsAelMeta.getStepName() + "'" );
    outputUniqueRowsDataFrame = spark.sql( sqlQuery );
    logDataFrame( outputUniqueRowsDataFrame, LOG_MESSAGE_PRINT_DATAFRAME_OUTGOIING_ROWS );
    return outputUniqueRowsDataFrame;
  }

  // Get Duplicate Rows
  protected Dataset<Row> executeSqlGetDuplicateRows( SparkSession spark, UniqueRowsAelMeta uniqueRowsAelMeta,
                                                     UniqueRowsSparkSqlBuilder sparkSqlBuilder ) {

    Dataset<Row> outputDuplicateRowsDataFrame = null;

    String sqlQuery = sparkSqlBuilder.buildUniqueRowsSparkSqlQuery( true );
    logSqlQuery( sqlQuery, LOG_MESSAGE_PRINT_SQL_QUERY_REJECTED_ROWS + "'" + uniqueRowsAelMeta.getStepName() + "'" );
    outputDuplicateRowsDataFrame = spark.sql( sqlQuery );
    logDataFrame( outputDuplicateRowsDataFrame, LOG_MESSAGE_PRINT_DATAFRAME_REJECTED_ROWS );

    return outputDuplicateRowsDataFrame;
  }

  // Get unique or duplicate rows as a JavaRDD<Row> ready to return to subscriber
  protected JavaRDD<org.pentaho.di.engine.api.model.Row> getOutputJavaRddRow( Dataset<Row> outputRowsDataFrame,
                                                                              MetricsAccumulator metricsAccumulator ) {

    JavaRDD<Row> outputRowsJavaRDD = outputRowsDataFrame.toJavaRDD();

    // The Spark rows are turned back into Kettle rows partition by partition, using a function
    // registered under this step's id. Like any Spark transformation, this is lazy and runs only
    // when a downstream action consumes the RDD.
    JavaRDD<org.pentaho.di.engine.api.model.Row> outputRowsOutput =
        outputRowsJavaRDD.mapPartitions( new SparkToKettleRowFunction( stepMetaInterface.getParentStepMeta(),
            metricsAccumulator ).asRegisteredFunction( stepMetaInterface.getParentStepMeta().getStepID() ).toFlatMap() );

    return outputRowsOutput;
  }

  // Utility methods
  protected void logDataFrame( Dataset<Row> dataFrame, String message) {
    // printSchema and show write to standard output rather than the logger. show is a Spark action
    // that evaluates the DataFrame, so the guard keeps that extra job off unless debug logging is
    // enabled.
    if ( LOG.isDebugEnabled() ) {
      LOG.debug( "DataFrames Schema - " + message + ":  ");
      dataFrame.printSchema();

      LOG.debug( "DataFrames table - " + message + ":  ");
      dataFrame.show();
    }
  }

  protected void logSqlQuery ( String sqlQuery, String message ) {
    LOG.debug( message + "':  \n" + sqlQuery );
  }

  // Spark implementation of step must override to map the PDI step meta data to the AEL Unique Rows meta data
  protected abstract UniqueRowsAelMeta mapToUniqueRowsAelMeta( RowMetaInterface inRowMeta,
                                                               RowMetaInterface outRowMeta );
}
