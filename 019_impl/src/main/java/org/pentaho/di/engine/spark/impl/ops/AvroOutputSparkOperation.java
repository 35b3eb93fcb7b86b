/*
 * Writes incoming rows to Avro output. apply takes the subscriber's metrics accumulator and
 * logger, passes its input to each expected downstream output, and registers saveDefaultAction as
 * a driver action. saveDefaultAction turns the rows into a DataFrame, sets the Avro compression
 * codec on the SQL context, configures the write mode and record options, and saves to the
 * resolved file name. When the step has no outgoing hops, a final-operation event follows a
 * successful save; any exception is sent as an operation error event instead.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.pentaho.big.data.kettle.plugins.formats.avro.output.AvroOutputMetaBase;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.FinalOperationEvent;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.functions.KettleToFormatRowFunction;
import org.pentaho.di.engine.spark.impl.logger.FunctionLogger;
import org.pentaho.di.engine.spark.impl.typehandling.AvroSpec;
import org.pentaho.di.engine.spark.impl.typehandling.AvroTypeMapper;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

/**
 * Writes out the results of a {@link Transformation} to an avro file.
 */
public class AvroOutputSparkOperation extends BaseSparkOperation {

  /**
   * SQL configuration key that the compression switch below sets.
   */
  private static final String AVRO_COMPRESSION_CODEC = "spark.sql.avro.compression.codec";
  private static final String HDFS = "hdfs";
  private static final String AVRO_FORMAT = "com.databricks.spark.avro";
  private static final String RECORD_NAMESPACE = "recordNamespace";
  private static final String RECORD_NAME = "recordName";
  private static final String SNAPPY_COMPRESS_OPTION = "snappy";
  private static final String DEFLATE_COMPRESS_OPTION = "deflate";
  private static final String UNCOMPRESSED_COMPRESS_OPTION = "uncompressed";
  private final TransMeta transMeta;
  private final AvroOutputMetaBase avroOutputMetaBase;
  private final AvroOutputMetaBase outputMeta;
  private final JavaSparkContext sparkContext;
  private final RowMetaInterface rowMeta;
  private final AtomicReference<Object[]> nextRow = new AtomicReference<>();
  /**
   * fileActionMap keys "hdfs" to this default action, and the test constructor can replace the
   * whole map.
   */
  private final Consumer<JavaRDD<Row>> DEFAULT_FILE_ACTION = this::saveDefaultAction;
  private Map<String, Consumer<JavaRDD<Row>>> fileActionMap = ImmutableMap.of(

    HDFS, DEFAULT_FILE_ACTION
  );
  private int totalRows = 0;
  private final boolean isFinalOperation;
  /**
   * Empty instances act as placeholders until apply replaces them with the subscriber's own.
   */
  private MetricsAccumulator metricsAccumulator = MetricsAccumulator.empty();
  private FunctionLogger operationLogger = FunctionLogger.empty();

  public AvroOutputSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                       JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation );
    transMeta = stepMeta.getParentTransMeta();
    avroOutputMetaBase = MetaHelper.getTypedStepMeta( stepMeta, AvroOutputMetaBase.class );
    outputMeta = (AvroOutputMetaBase) stepMeta.getStepMetaInterface();
    this.sparkContext = sparkContext;

    // A step with null or empty outgoing hops is the end of its branch, which decides whether a
    // final event is sent.
    isFinalOperation = operation.getHopsOut() == null || operation.getHopsOut().isEmpty();
    rowMeta = MetaHelper.getRowMeta( transMeta, operation.getId() );
  }

  @VisibleForTesting AvroOutputSparkOperation( Operation operation, StepMeta stepMeta,
                                                     JavaSparkContext sparkContext,
                                                     ExecutionContext executionContext,
                                                     Map<String, Consumer<JavaRDD<Row>>>
                                                       fileActionMap ) {
    // No Transformation is passed; the main constructor does not read it.
    this( operation, null, stepMeta, sparkContext, executionContext );
    this.fileActionMap = fileActionMap;
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( AvroOutputSparkOperation::new, KettleToFormatRowFunction::new );
  }

  @Override
  public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @Override
  public void apply( SparkOperation.Subscriber subscriber ) {
    Set<SparkOperation> expectedOutputs = subscriber.getExpectedOutputs();
    metricsAccumulator = subscriber.getMetricsAccumulator();
    Util.getTransformationLogger( subscriber );
    operationLogger = Util.getOperationLogger( subscriber );
    // The input is cached only when downstream outputs exist, because the same RDD is then
    // consumed both by those outputs and by the save, which would otherwise recompute its lineage
    // for each consumer.
    JavaRDD<Row> rdd =
      subscriber.getInput()
        .map( input -> expectedOutputs.isEmpty() ? input : input.cache() )
        .orElseGet( sparkContext::emptyRDD );
    expectedOutputs.forEach( output -> subscriber.addOutput( output, rdd ) );
    // Saving is deferred as a driver action rather than run while apply executes.
    subscriber.registerDriverAction( () -> saveDefaultAction( rdd ) );
  }

  @VisibleForTesting protected void saveDefaultAction( JavaRDD<Row> rdd ) {
    try {
      Dataset<org.apache.spark.sql.Row> rowDataset = convert( rdd );
      // The configured name is upper-cased to match the enum, so "snappy" selects SNAPPY. An
      // unrecognised name throws IllegalArgumentException, which ends in an error event, and any
      // constant other than SNAPPY or DEFLATE writes uncompressed.
      switch ( AvroOutputMetaBase.CompressionType.valueOf( avroOutputMetaBase.getCompressionType().toUpperCase() ) ) {
        case SNAPPY:
          rowDataset.sqlContext().setConf( AVRO_COMPRESSION_CODEC, SNAPPY_COMPRESS_OPTION );
          break;
        case DEFLATE:
          rowDataset.sqlContext().setConf( AVRO_COMPRESSION_CODEC, DEFLATE_COMPRESS_OPTION );
          break;
        default:
          rowDataset.sqlContext().setConf( AVRO_COMPRESSION_CODEC, UNCOMPRESSED_COMPRESS_OPTION );
          break;
      }

      // Variables in the configured file name are substituted from the transformation.
      String filename = transMeta.environmentSubstitute( avroOutputMetaBase.getFilename() );

      DataFrameWriter<org.apache.spark.sql.Row> writer = rowDataset.write()
        .format( AVRO_FORMAT );
      // Without the override flag, writing to an existing path fails instead of replacing it.
      if ( avroOutputMetaBase.isOverrideOutput() ) {
        writer.mode( SaveMode.Overwrite );
      } else {
        writer.mode( SaveMode.ErrorIfExists );
      }

      // The namespace and record name options are only set when configured, leaving the data
      // source's defaults otherwise.
      if ( avroOutputMetaBase.getNamespace() != null ) {
        writer.option( RECORD_NAMESPACE, avroOutputMetaBase.getNamespace() );
      }

      if ( avroOutputMetaBase.getRecordName() != null ) {
        writer.option( RECORD_NAME, avroOutputMetaBase.getRecordName() );
      }

      // The final path comes from the step meta's constructOutputFilename, applied to the
      // substituted name.
      writer.save( avroOutputMetaBase.constructOutputFilename( filename ) );
      // The final event is sent only after save returns without throwing.
      if ( isFinalOperation ) {
        FinalOperationEvent.sendEvent( sparkContext, getUUID() );
      }
    } catch ( Exception e ) {
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
    }
  }

  /**
   * Builds the type mapper from the parent step's row meta and the configured output fields. It
   * then maps each engine row to a Spark row under the step's id and creates the DataFrame with
   * the mapper's schema.
   */
  private Dataset<org.apache.spark.sql.Row> convert( JavaRDD<Row> input ) {
    SparkSession spark = Util.getSparkSession();

    AvroTypeMapper typeMapper =
      new AvroTypeMapper( MetaHelper.getRowMeta( avroOutputMetaBase.getParentStepMeta()),
        avroOutputMetaBase.getOutputFields(), true, AvroSpec.DataType.class );
    JavaRDD<org.apache.spark.sql.Row> sparkRDD = input.map( new KettleToFormatRowFunction(
      metricsAccumulator, typeMapper ).asRegisteredFunction( avroOutputMetaBase.getParentStepMeta().getStepID() ) );
    return spark.createDataFrame( sparkRDD, typeMapper.schema() );
  }
}
