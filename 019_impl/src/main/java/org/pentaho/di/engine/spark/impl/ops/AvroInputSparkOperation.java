/*
 * Reads Avro files into an RDD of engine rows. The constructor takes the parent transformation
 * meta and the typed Avro input meta from the step. apply stores the subscriber's metrics
 * accumulator and then schedules loadDefaultAction through registerDriverAction. loadDefaultAction
 * merges the configured file names, resolves them to paths, loads them with the Avro data source,
 * and converts each partition of Spark rows. Any failure is reported as an operation error event
 * and the future completes with null.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.pentaho.big.data.kettle.plugins.formats.avro.input.AvroInputMetaBase;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.functions.FileInputContentFunction;
import org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction;
import org.pentaho.di.engine.spark.impl.typehandling.AvroSpec;
import org.pentaho.di.engine.spark.impl.typehandling.AvroTypeMapper;
import org.pentaho.di.engine.spark.spi.RegisteredFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.file.BaseFileInputMeta;
import org.pentaho.hadoop.shim.api.format.IAvroInputField;

public class AvroInputSparkOperation extends BaseSparkOperation {
  /**
   * Format name given to the Spark reader to select the Avro data source.
   */
  private static final String AVRO_FORMAT = "com.databricks.spark.avro";
  private final TransMeta transMeta;
  private final JavaSparkContext sparkContext;
  private final AvroInputMetaBase fileMeta;
  /**
   * Set in apply; loadDefaultAction uses it, so apply has to run first.
   */
  private MetricsAccumulator metricsAccumulator;

  public AvroInputSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                         JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    // The transformation and execution context are not used by this operation.
    this( operation, stepMeta, sparkContext );
  }

  AvroInputSparkOperation( Operation operation, StepMeta stepMeta, JavaSparkContext sparkContext )  {
    super( operation );
    transMeta = stepMeta.getParentTransMeta();
    fileMeta = MetaHelper.getTypedStepMeta( stepMeta, AvroInputMetaBase.class );
    this.sparkContext = sparkContext;
  }

  public static SparkOperationFactory factory() {
    // Registers the constructor together with the two function classes this operation runs on
    // rows.
    return new SparkOperationFactory(
      AvroInputSparkOperation::new,
      FileInputContentFunction::new,
      SparkToKettleRowFunction::new
    );
  }

  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @Override public void apply( SparkOperation.Subscriber subscriber ) {
    // Stored before scheduling so the async load sees the subscriber's accumulator.
    metricsAccumulator = subscriber.getMetricsAccumulator();

    subscriber.setOutput(
      CompletableFuture.supplyAsync( this::loadDefaultAction, subscriber::registerDriverAction )
    );
  }

  @VisibleForTesting protected JavaRDD<Row> loadDefaultAction() {
    try {
      SparkSession sparkSession = Util.getSparkSession();

      // Path resolution takes the merged meta, the transformation (for its variables) and the
      // Spark context.
      List<String> files = FileInputResolver.getFiles( transMeta, mergeFileList( fileMeta ), sparkContext );

      // All resolved files are loaded into one Dataset, so their schema comes from the Avro data
      // source.
      Dataset<org.apache.spark.sql.Row> rowDataset = sparkSession.read()
        .format( AVRO_FORMAT )
        .load( files.toArray( new String[0] ) );
      // the rows-read metric is disabled for this input
      metricsAccumulator.setCountRowIn( false );
      // Converts Spark rows to engine rows for the step found under this operation's id, mapping
      // types from the configured input fields and the Dataset's schema.
      SparkToKettleRowFunction rowFunction = new SparkToKettleRowFunction(
        transMeta.findStep( getId() ), metricsAccumulator,
        new AvroTypeMapper( (IAvroInputField[]) fileMeta.getInputFields(), rowDataset.schema(), AvroSpec
          .DataType.class ) );

      RegisteredFunction<Iterator<org.apache.spark.sql.Row>, Iterator<Row>> registeredFunction =
        rowFunction.asRegisteredFunction( fileMeta.getParentStepMeta().getStepID() );

      // Conversion works on a whole partition iterator at a time.
      return rowDataset.toJavaRDD().mapPartitions( registeredFunction.toFlatMap() );
    } catch ( Exception e ) {
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
      return null;
    }
  }

  /**
   * Builds the file list on a clone: fileName entries plus getFilename, with nulls dropped. For
   * example, ["a.avro", null] plus "b.avro" gives ["a.avro", "b.avro"].
   */
  private BaseFileInputMeta mergeFileList( AvroInputMetaBase fileMeta ) {
    BaseFileInputMeta inputMeta = (BaseFileInputMeta) fileMeta.clone();
    List<String> files = new ArrayList<>( Arrays.asList( inputMeta.inputFiles.fileName ) );
    files.add( fileMeta.getFilename() );
    inputMeta.inputFiles.fileName = files.stream()
      .filter( Objects::nonNull ).toArray( String[]::new );
    // The parallel per-file arrays are recreated at the new length with all-null entries so that
    // every index lines up with fileName.
    inputMeta.inputFiles.fileMask = new String[ inputMeta.inputFiles.fileName.length ];
    inputMeta.inputFiles.excludeFileMask = new String[ inputMeta.inputFiles.fileName.length ];
    inputMeta.inputFiles.fileRequired = new String[ inputMeta.inputFiles.fileName.length ];
    inputMeta.inputFiles.includeSubFolders = new String[ inputMeta.inputFiles.fileName.length ];
    return inputMeta;
  }
}
