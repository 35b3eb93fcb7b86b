/*
 * Writes the rows that reach an ORC output step to ORC files through Spark SQL. apply takes the
 * upstream RDD, or an empty one, and gives that same RDD to every downstream operation, caching it
 * when there are any. It then registers saveDefaultAction to run later as a driver action. That
 * action converts the rows to a DataFrame with convert, sets the save mode and ORC writer options
 * from the step metadata, resolves variables in the filename and saves. After a successful save,
 * an operation with no outgoing hops sends a final-operation event; any exception is sent as an
 * operation error event instead of being thrown.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.pentaho.big.data.kettle.plugins.formats.orc.output.OrcOutputMetaBase;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.FinalOperationEvent;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.functions.KettleToSparkRowFunction;
import org.pentaho.di.engine.spark.impl.typehandling.OrcSpec;
import org.pentaho.di.engine.spark.impl.typehandling.OrcTypeMapper;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

public class OrcOutputSparkOperation extends BaseSparkOperation {

  private static final long serialVersionUID = 1L;

  /**
   * These keys are passed as DataFrameWriter options; the snappy, zlib, lzo and uncompressed
   * constants below are the values written under the orc.compress key.
   */
  private static final String ORC_COMPRESS = "orc.compress";
  private static final String ORC_COMPRESS_SIZE = "orc.compress.size";
  private static final String ORC_STRIPE_SIZE = "orc.stripe.size";
  private static final String ORC_ROW_INDEX_STRIDE = "orc.row.index.stride";
  private static final String ORC_FORMAT = "orc";
  private static final String SNAPPY_COMPRESS_OPTION = "snappy";
  private static final String ZLIB_COMPRESS_OPTION = "zlib";
  private static final String LZO_COMPRESS_OPTION = "lzo";
  private static final String UNCOMPRESSED_COMPRESS_OPTION = "uncompressed";

  /**
   * Supplies the variable space used to resolve variables in the output filename.
   */
  private final TransMeta transMeta;
  /**
   * Supplies the save mode, compression settings, sizes, output fields and filename;
   * saveDefaultAction replaces its stored filename with the resolved one.
   */
  private final OrcOutputMetaBase orcOutputMetaBase;
  private final OrcOutputMetaBase outputMeta;
  private final JavaSparkContext sparkContext;
  /**
   * True when the operation has no outgoing hops, meaning it ends the flow; only then does a
   * successful save send a final-operation event.
   */
  private final boolean isFinalOperation;

  /**
   * Starts empty and is replaced by the subscriber's accumulator in apply, so row counting in
   * convert depends on apply having run first.
   */
  private MetricsAccumulator metricsAccumulator = MetricsAccumulator.empty();

  /**
   * Builds the factory from this class's five-argument constructor and the
   * KettleToSparkRowFunction constructor.
   */
  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( OrcOutputSparkOperation::new,
        KettleToSparkRowFunction::new );
  }

  public OrcOutputSparkOperation( Operation operation, Transformation transformation,
                                                   StepMeta stepMeta, JavaSparkContext sparkContext,
                                                   ExecutionContext executionContext ) {
    super( operation );
    this.transMeta = stepMeta.getParentTransMeta();
    this.orcOutputMetaBase =
        MetaHelper.getTypedStepMeta( stepMeta, OrcOutputMetaBase.class );
    this.outputMeta = (OrcOutputMetaBase) stepMeta.getStepMetaInterface();
    this.sparkContext = sparkContext;
    // A null hop list counts the same as an empty one, so either makes this a final operation.
    this.isFinalOperation =
        operation.getHopsOut() == null || operation.getHopsOut().isEmpty();
  }

  // for tests
  @VisibleForTesting
  protected OrcOutputSparkOperation( Operation operation,
                                                   StepMeta step, JavaSparkContext sparkContext,
                                                   ExecutionContext executionContext,
                                                   Map<String, Consumer<JavaRDD<Row>>> fileActionMap ) {
    // Delegates with a null transformation, which the main constructor never reads.
    this( operation, null, step, sparkContext, executionContext );
  }

  @Override
  public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @Override
  public void apply( SparkOperation.Subscriber subscriber ) {
    Set<SparkOperation> expectedOutputs = subscriber.getExpectedOutputs();
    this.metricsAccumulator = subscriber.getMetricsAccumulator();

    // With no input, an empty RDD is used, so the save still runs and writes an empty dataset. The
    // RDD is cached only when downstream outputs exist, because it is then evaluated both by them
    // and by the save.
    JavaRDD<Row> rdd = subscriber.getInput()
        .map( input -> expectedOutputs.isEmpty() ? input : input.cache() )
        .orElseGet( sparkContext::emptyRDD );
    // Every expected output receives the same RDD instance, not a separate copy of the rows.
    expectedOutputs.forEach( output -> subscriber.addOutput( output, rdd ) );

    // The write is deferred: it runs only when the subscriber executes its registered driver
    // actions, not during apply.
    subscriber.registerDriverAction( () -> saveDefaultAction( rdd ) );
  }

  @VisibleForTesting
  protected void saveDefaultAction( JavaRDD<Row> rdd ) {
    try {
      Dataset<org.apache.spark.sql.Row> rowDataset = convert( rdd );
      DataFrameWriter<org.apache.spark.sql.Row> writer = rowDataset.write().format( ORC_FORMAT );
      // Overwrite replaces an existing target; otherwise Spark fails when the path already exists,
      // and that failure becomes an error event below.
      if ( this.orcOutputMetaBase.isOverrideOutput() ) {
        writer.mode( SaveMode.Overwrite );
      } else {
        writer.mode( SaveMode.ErrorIfExists );
      }
      // Options
      switch ( OrcOutputMetaBase.CompressionType
          .valueOf( this.orcOutputMetaBase.getCompressionType().toUpperCase() ) ) {
        case SNAPPY:
          writer.option( ORC_COMPRESS, SNAPPY_COMPRESS_OPTION );
          break;
        case ZLIB:
          writer.option( ORC_COMPRESS, ZLIB_COMPRESS_OPTION );
          break;
        case LZO:
          writer.option( ORC_COMPRESS, LZO_COMPRESS_OPTION );
          break;
        default:
          writer.option( ORC_COMPRESS, UNCOMPRESSED_COMPRESS_OPTION );
          break;
      }
      writer.option( ORC_COMPRESS_SIZE, this.orcOutputMetaBase.getCompressSize() );
      writer.option( ORC_STRIPE_SIZE, this.orcOutputMetaBase.getStripeSize() );
      writer.option( ORC_ROW_INDEX_STRIDE, this.orcOutputMetaBase.getRowsBetweenEntries() );

      // construct final output path
      String filename = this.transMeta.environmentSubstitute( this.orcOutputMetaBase.getFilename() );
      this.orcOutputMetaBase.setFilename( filename );
      // save starts the Spark job, so row conversion and metric counting actually happen here.
      writer.save( this.orcOutputMetaBase.constructOutputFilename() );

      if ( isFinalOperation ) {
        FinalOperationEvent.sendEvent( sparkContext, getUUID() );
      }
    } catch ( Exception e ) {
      // Failures from conversion, option parsing or the write are not rethrown; listeners learn of
      // them only through an error event carrying this operation's UUID.
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
    }
  }

  /**
   * Takes the schema from an OrcTypeMapper built over the parent step's incoming row meta and the
   * configured output fields. Each row is converted by KettleToSparkRowFunction, which is
   * registered under the step ID and counts into the metrics accumulator.
   */
  private Dataset<org.apache.spark.sql.Row> convert( JavaRDD<Row> input ) {
    SparkSession.builder().enableHiveSupport();
    final SparkSession sparkSession = Util.getSparkSession();
    final OrcTypeMapper orcTypeMapper =
        new OrcTypeMapper(
            MetaHelper.getRowMeta( this.orcOutputMetaBase.getParentStepMeta() ),
            this.orcOutputMetaBase.getOutputFields(), true,
            OrcSpec.DataType.class
        );

    final JavaRDD<org.apache.spark.sql.Row> sparkrdd =
        input.map(
            new KettleToSparkRowFunction( metricsAccumulator, orcTypeMapper )
                .asRegisteredFunction( this.orcOutputMetaBase.getParentStepMeta()
                    .getStepID() ) );

    return sparkSession.createDataFrame( sparkrdd, orcTypeMapper.schema() );

  }
}
