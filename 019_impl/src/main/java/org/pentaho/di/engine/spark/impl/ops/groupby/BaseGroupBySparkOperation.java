/*
 * Runs a group-by step on Spark by loading the incoming rows into a DataFrame, registering it as a
 * temp table, building a Spark SQL GROUP BY query from a step-neutral group-by model and turning
 * the query result back into engine rows. Subclasses supply only the mapping from their own step
 * metadata to that model. apply then does the rest in a set order: validate the model, build and
 * register the DataFrame, register the custom aggregate functions, and build and run the query.
 * Input and output row metadata are read once in the constructor and shared by apply and the
 * subclass mapping.
 */
package org.pentaho.di.engine.spark.impl.ops.groupby;

import java.text.MessageFormat;
import java.util.Optional;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.expressions.UserDefinedAggregateFunction;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.functions.RowToSparkDatasetConverter;
import org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction;
import org.pentaho.di.engine.spark.impl.functions.sql.functions.UDAggregateFunctionFactory;
import org.pentaho.di.engine.spark.impl.ops.groupby.builder.GroupBySparkSqlQueryBuilder;
import org.pentaho.di.engine.spark.impl.ops.groupby.model.GroupByAelMeta;
import org.pentaho.di.engine.spark.impl.ops.groupby.model.GroupByAelMetaValidator;
import org.pentaho.di.engine.spark.impl.ops.groupby.model.GroupByAggregationTypeEnum;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseGroupBySparkOperation extends BaseSparkOperation {

  private static final long serialVersionUID = 1778585150509557393L;

  private final Logger LOG = LoggerFactory.getLogger( BaseGroupBySparkOperation.class );

  /* MESSAGE CONSTANTS ***********************************************************************************************/
  private static final String TABLE_NAME_GROUP_BY = "groupByStepData";
  private static final String LOG_MESSAGE_PRINT_DATAFRAME_INCOMMING_ROWS = "Group By DataFrame Schema - Incomming Rows";
  private static final String LOG_MESSAGE_PRINT_DATAFRAME_OUTGOIING_ROWS = "Group By DataFrame Schema - Result Outgoing Rows";
  private static final String LOG_MESSAGE_PRINT_SQL_QUERY = "Executing the following Spark SQL Query for Group By transformation ";
  /**
   * MessageFormat pattern: {0} receives the SQL function name and {1} the implementing class name.
   */
  private static final String LOG_MESSAGE_REGISTER_UDAF = "registering UDAF '{0}' with class '{1}'";

  protected final StepMetaInterface stepMetaInterface;
  protected final JavaSparkContext sparkContext;
  /**
   * Fields arriving from the previous step of this operation; they give the DataFrame its schema
   * and feed the subclass mapping.
   */
  protected final RowMetaInterface inRowMeta;
  /**
   * Fields this step produces, looked up by the operation id in the transformation metadata.
   */
  protected final RowMetaInterface outRowMeta;

  /**
   * Starts as an empty accumulator and is replaced by the subscriber's in apply, so that both row
   * conversions report their metrics to it.
   */
  protected MetricsAccumulator metricsAccumulator = MetricsAccumulator.empty();

  protected BaseGroupBySparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                       JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation );
    stepMetaInterface = stepMeta.getStepMetaInterface();
    // Both metadata lookups go by the operation id, so the operation must belong to the given
    // transformation.
    inRowMeta = MetaHelper.getPrevStepFields( MetaHelper.getTransMeta( transformation ), operation.getId() );
    outRowMeta = MetaHelper.getRowMeta( MetaHelper.getTransMeta( transformation ), operation.getId() );
    this.sparkContext = sparkContext;
  }

  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @Override public void apply( SparkOperation.Subscriber subscriber ) {
    final GroupByAelMeta groupByAelMeta = this.mapToGroupByAelMeta( inRowMeta, outRowMeta );
    // The model is built and validated before any Spark work starts.
    GroupByAelMetaValidator.init( groupByAelMeta ).validate();

    this.metricsAccumulator = subscriber.getMetricsAccumulator();
    // With no upstream input an empty RDD is used, so the query still runs, over an empty table.
    JavaRDD<Row> input = subscriber.getInput().orElseGet( sparkContext::emptyRDD );

    // Creating Dataframe from RDD
    final Dataset<org.apache.spark.sql.Row> dataFrame = RowToSparkDatasetConverter.convert( input,
      inRowMeta, stepMetaInterface.getParentStepMeta().getStepID(), this.metricsAccumulator );
    // The query builder gets the same table name, so the query reads exactly this DataFrame;
    // registering the name again in the session replaces the earlier table.
    dataFrame.registerTempTable( TABLE_NAME_GROUP_BY );
    logDataFrame( dataFrame, LOG_MESSAGE_PRINT_DATAFRAME_INCOMMING_ROWS );

    // Registering all custom Spark SQL User Defined Aggregation Functions
    SparkSession spark = Util.getSparkSession();
    // This has to come before spark.sql, because the built query may call these functions by name.
    this.registerAllCustomUDAggregateFunctions( spark );

    // Building spark sql - group by query
    final String sqlQuery = GroupBySparkSqlQueryBuilder.init( groupByAelMeta, TABLE_NAME_GROUP_BY )
      .buildGroupBySparkSqlQuery();
    logSqlQuery( sqlQuery, LOG_MESSAGE_PRINT_SQL_QUERY + "'" + groupByAelMeta.getStepName() + "'" );

    // Executing Spark SQL Query
    final Dataset<org.apache.spark.sql.Row> groupByDataFrame = spark.sql( sqlQuery );
    // With debug logging on, this prints the schema and runs show() on the result, which starts a
    // Spark job over it.
    logDataFrame( groupByDataFrame, LOG_MESSAGE_PRINT_DATAFRAME_OUTGOIING_ROWS );

    // Convert the grouped Dataset<Row> back into Kettle rows
    JavaRDD<org.apache.spark.sql.Row> rowJavaRDD = groupByDataFrame.toJavaRDD();
    // Each partition of SQL rows is converted back to engine rows, with the conversion registered
    // under this step's id and reporting to the metrics accumulator.
    final JavaRDD<Row> output = rowJavaRDD.mapPartitions(
      new SparkToKettleRowFunction( this.stepMetaInterface.getParentStepMeta(), metricsAccumulator )
        .asRegisteredFunction( this.stepMetaInterface.getParentStepMeta().getStepID() )
        .toFlatMap() );
    subscriber.setOutput( output );
  }

  /**
   * Translates the concrete step's metadata, together with the input and output fields, into the
   * model that the validator and the query builder consume.
   */
  protected abstract GroupByAelMeta mapToGroupByAelMeta( final RowMetaInterface inRowMeta,
                                                         final RowMetaInterface outRowMeta );

  protected void registerAllCustomUDAggregateFunctions( SparkSession spark ) {
    if ( LOG.isDebugEnabled() ) {
      LOG.debug( "Registering All Custom Spark SQL User Defined Aggregation Functions..." );
    }
    // Only aggregation types that declare a custom function class are registered, each under its
    // SQL function name, so the generated query can refer to it.
    GroupByAggregationTypeEnum.getAllAggregateTypesWithCustomUdaFunction()
      .forEach( aggregateType -> {
        final UserDefinedAggregateFunction udaf = UDAggregateFunctionFactory
          .newInstance( aggregateType.getSqlAggFunctionUserDefinedClass() );
        LOG.debug( "   " + MessageFormat.format( LOG_MESSAGE_REGISTER_UDAF,
          aggregateType.getSqlAggFunctionName(), udaf.getClass().getName() ) );
        spark.udf().register( aggregateType.getSqlAggFunctionName(), udaf );
      } );
  }

  /**
   * printSchema and show write to standard output, not to the logger, and show evaluates the
   * DataFrame; both run only when debug logging is enabled.
   */
  protected void logDataFrame( final Dataset<org.apache.spark.sql.Row> dataFrame, final String message ) {
    if ( LOG.isDebugEnabled() ) {
      LOG.debug( "DataFrames Schema - " + message + ":  " );
      dataFrame.printSchema();
      LOG.debug( "DataFrames table - " + message + ":  " );
      dataFrame.show();
    }
  }

  protected void logSqlQuery( final String sqlQuery, final String message ) {
    // The message is concatenated on every call, whether or not debug logging is enabled.
    LOG.debug( message + "':  \n" + sqlQuery );
  }
}
