/*
 * Writes incoming rows to Parquet files through Spark SQL for a Parquet output step. apply gives
 * the upstream RDD, or an empty one, to each downstream operation, caching it when there are any,
 * and registers saveDefaultAction as a driver action. That action builds a type mapper and pushes
 * Parquet writer settings into the Spark context's Hadoop configuration. It then converts the rows
 * to a DataFrame and saves it with the configured compression, save mode and resolved filename.
 * After a successful save, an operation with no outgoing hops sends a final event; any exception
 * becomes an error event.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;
import java.util.Set;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.types.StructType;
import org.pentaho.big.data.kettle.plugins.formats.parquet.output.ParquetOutputMetaBase;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.api.TypeMapper;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.FinalOperationEvent;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.functions.KettleToSparkRowFunction;
import org.pentaho.di.engine.spark.impl.parquet.ParquetSetup;
import org.pentaho.di.engine.spark.impl.typehandling.ParquetSpec;
import org.pentaho.di.engine.spark.impl.typehandling.ParquetTypeMapper;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

public class ParquetOutputSparkOperation extends BaseSparkOperation {
  private static final String PARQUET_FORMAT = "parquet";
  private static final String COMPRESSION_OPT = "compression";
  private final TransMeta transMeta;
  /**
   * Supplies the compression, save mode, page and row group sizes, Parquet version and filename;
   * saveDefaultAction overwrites the stored filename with the resolved name.
   */
  private final ParquetOutputMetaBase fileMeta;
  private final JavaSparkContext sparkContext;
  /**
   * Cast directly from the step's meta interface and read only for the output field list.
   */
  private final ParquetOutputMetaBase outputMeta;
  /**
   * True when the operation has no outgoing hops, whether the hop list is null or empty.
   */
  private final boolean isFinalOperation;

  /**
   * Replaced in apply by the subscriber's accumulator before the driver action can run.
   */
  private MetricsAccumulator metricsAccumulator = MetricsAccumulator.empty();

  public ParquetOutputSparkOperation( Operation operation, Transformation transformation,
                                                    StepMeta stepMeta, JavaSparkContext sparkContext,
                                                    ExecutionContext executionContext ) {
    super( operation );
    this.transMeta = stepMeta.getParentTransMeta();
    this.outputMeta = (ParquetOutputMetaBase) stepMeta.getStepMetaInterface();
    this.fileMeta =
        MetaHelper
            .getTypedStepMeta( stepMeta, ParquetOutputMetaBase.class );
    this.sparkContext = sparkContext;
    this.isFinalOperation =
        operation.getHopsOut() == null || operation.getHopsOut().isEmpty();
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( ParquetOutputSparkOperation::new,
            KettleToSparkRowFunction::new );
  }

  @Override
  public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  public void apply(SparkOperation.Subscriber subscriber) {
    Set<SparkOperation> expectedOutputs = subscriber.getExpectedOutputs();
    this.metricsAccumulator = subscriber.getMetricsAccumulator();

    // An empty RDD stands in when there is no input, so an empty dataset is still written. Caching
    // happens only when downstream outputs will evaluate the RDD alongside the save.
    JavaRDD<Row> rdd =
        subscriber
            .getInput()
            .map( input -> expectedOutputs.isEmpty() ? input : input.cache() )
            .orElseGet( sparkContext::emptyRDD );
    expectedOutputs.forEach( output -> subscriber.addOutput( output, rdd ) );

    // The lambda reads the metricsAccumulator field when the action runs, so it gets the
    // accumulator set in apply.
    subscriber.registerDriverAction( () -> saveDefaultAction( rdd, metricsAccumulator ) );
  }

  @VisibleForTesting
  protected void saveDefaultAction( JavaRDD<Row> rdd, MetricsAccumulator metricsAccumulator ) {
    try {
      TypeMapper<StructType> parquetTypeMapper = new ParquetTypeMapper(
          MetaHelper.getRowMeta( this.fileMeta.getParentStepMeta() ),
          this.outputMeta.getOutputFields(), true,
          ParquetSpec.DataType.class );

      // Settings go into the Hadoop configuration before convert and save, so the writer created
      // by save picks them up.
      setupParquetParams();
      Dataset<org.apache.spark.sql.Row> rowDataset = convert( parquetTypeMapper, rdd, metricsAccumulator,
          this.fileMeta.getParentStepMeta().getStepID() );
      DataFrameWriter<org.apache.spark.sql.Row> writer = rowDataset.write().format( PARQUET_FORMAT );

      // Without a compression type, no option is set and Spark's default Parquet codec applies.
      if ( fileMeta.compressionType != null ) {
        writer.option( COMPRESSION_OPT, fileMeta.getCompressionType() );
      }
      // Overwrite replaces existing output; otherwise an existing path makes save throw, and that
      // is reported as an error event.
      writer.mode( fileMeta.overrideOutput ? SaveMode.Overwrite : SaveMode.ErrorIfExists );

      // The filename is resolved against the transformation's variables and stored back, because
      // constructOutputFilename reads the stored name.
      String filename = this.transMeta.environmentSubstitute( this.fileMeta.getFilename() );
      this.fileMeta.setFilename( filename );
      writer.save( this.fileMeta.constructOutputFilename() );

      if ( isFinalOperation ) {
        FinalOperationEvent.sendEvent( sparkContext, getUUID() );
      }
    } catch ( Exception e ) {
      // Exceptions are not rethrown; they surface only as an error event with this operation's
      // UUID.
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
    }
  }

  /**
   * Copies the dictionary flag, the data and dictionary page sizes, the row group (block) size and
   * the Parquet version into the context's Hadoop configuration. The size and version getters
   * resolve against the transformation's parent variable space. The configuration belongs to the
   * Spark context, so these values stay set after this save.
   */
  protected void setupParquetParams() {
    ParquetSetup.enableDictionary( sparkContext.hadoopConfiguration(), fileMeta.enableDictionary );
    ParquetSetup.setPageSize( sparkContext.hadoopConfiguration(), fileMeta.getDataPageSize( this.transMeta.getParentVariableSpace() ) );
    ParquetSetup.setDictionaryPageSize( sparkContext.hadoopConfiguration(), fileMeta.getDictPageSize( this.transMeta.getParentVariableSpace() ) );
    ParquetSetup.setBlockSize( sparkContext.hadoopConfiguration(), fileMeta.getRowGroupSize( this.transMeta.getParentVariableSpace() ) );
    ParquetSetup.setParquetVersion( sparkContext.hadoopConfiguration(), fileMeta.getParquetVersion( this.transMeta.getParentVariableSpace() ) );
  }

  /**
   * Maps each engine row to a Spark row with KettleToSparkRowFunction, registered under stepId and
   * counting into the given accumulator, then builds a DataFrame with the mapper's schema. The
   * result is lazy, so nothing runs until the caller writes it.
   */
  public static Dataset<org.apache.spark.sql.Row> convert(
      TypeMapper<StructType> mapper, JavaRDD<Row> input, MetricsAccumulator metricsAccumulator, String stepId ) {
    final JavaRDD<org.apache.spark.sql.Row> sparkRDD = input
        .map( new KettleToSparkRowFunction( metricsAccumulator, mapper ).asRegisteredFunction( stepId ) );
    return Util.getSparkSession().createDataFrame( sparkRDD, mapper.schema() );
  }
}
