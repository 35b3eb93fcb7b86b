/*
 * Writes the rows that reach a text-file-output step, either through Spark or on the driver, and
 * picks the path from the scheme of the resolved output URI. apply caches the input when
 * downstream operations also use it, hands that RDD to them, and registers a driver action. The
 * action runs saveAsLocalFile for file URIs and saveDefaultAction for hdfs or any other scheme.
 * getUri builds the target name from the step settings and the time captured at construction, so
 * repeated calls yield the same name. Both writers report failures as an OperationErrorEvent and,
 * when the step has no outgoing hops, send a FinalOperationEvent after success.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.hadoop.fs.Path;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.FinalOperationEvent;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.functions.FileOutputContentFunction;
import org.pentaho.di.engine.spark.impl.logger.FunctionLogger;
import org.pentaho.di.engine.spark.spi.KettleRow;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.textfileoutput.TextFileOutput;
import org.pentaho.di.trans.steps.textfileoutput.TextFileOutputMeta;

/**
 * Saves its input to a file.
 */
public class FileOutputSparkOperation extends BaseSparkOperation {

  private static final Class<?> PKG = FileOutputSparkOperation.class;
  private static final String ERROR_INITIALIZING = "FileOutputSparkOperation.ErrorInitializing";

  private static final String NONE = "NONE";
  private static final String FILE = "file";
  private static final String HDFS = "hdfs";
  private static final String DATE_PATTERN = "yyyMMdd";
  private static final String TIME_PATTERN = "HHmmss";

  private final TransMeta transMeta;
  private final TextFileOutputMeta fileMeta;
  private final JavaSparkContext sparkContext;

  /**
   * Holds the row currently being fed to the TextFileOutput step; processRow stores it and the row
   * getter installed in saveAsLocalFile reads it back.
   */
  private final AtomicReference<Object[]> nextRow = new AtomicReference<>();
  private final Consumer<JavaRDD<Row>> DEFAULT_FILE_ACTION = this::saveDefaultAction;
  /**
   * Keyed by URI scheme; apply falls back to DEFAULT_FILE_ACTION for any scheme not listed, so
   * only "file" goes through the original step on the driver.
   */
  private Map<String, Consumer<JavaRDD<Row>>> fileActionMap =
      ImmutableMap.of(FILE, this::saveAsLocalFile,
          HDFS, DEFAULT_FILE_ACTION);

  private final boolean isFinalOperation;
  private MetricsAccumulator metricsAccumulator = MetricsAccumulator.empty();
  private FunctionLogger transLogger = FunctionLogger.empty();
  private FunctionLogger operationLogger = FunctionLogger.empty();

  private final LocalDateTime now;
  private SparkEngineContext sparkEngineContext;

  public FileOutputSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                   JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation );
    this.transMeta = stepMeta.getParentTransMeta();
    this.fileMeta = MetaHelper.getTypedStepMeta( stepMeta, TextFileOutputMeta.class );
    this.sparkContext = sparkContext;
    // An operation with no outgoing hops is last in the flow and must announce completion with a
    // FinalOperationEvent.
    this.isFinalOperation = operation.getHopsOut() == null || operation.getHopsOut().isEmpty();
    // Captured once, so every getUri call appends the same date and time, including the call that
    // registers the result file and the call that writes.
    this.now = LocalDateTime.now();
    this.sparkEngineContext = ((SparkEngineContext) executionContext);
  }

  /**
   * Builds with a null transformation, then replaces the scheme-to-writer map.
   */
  @VisibleForTesting
  FileOutputSparkOperation( Operation operation, StepMeta stepMeta, JavaSparkContext sparkContext,
                            ExecutionContext executionContext, Map<String, Consumer<JavaRDD<Row>>> fileActionMap ) {
    this( operation, null, stepMeta, sparkContext, executionContext );
    this.fileActionMap = fileActionMap;
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( FileOutputSparkOperation::new,
      new Supplier[] { FileOutputContentFunction::new } );
  }

  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  public void apply( SparkOperation.Subscriber subscriber ) {
    Set<SparkOperation> expectedOutputs = subscriber.getExpectedOutputs();
    this.metricsAccumulator = subscriber.getMetricsAccumulator();
    this.transLogger = Util.getTransformationLogger( subscriber );
    this.operationLogger = Util.getOperationLogger( subscriber );

    // Caching happens only when downstream outputs exist, because the same RDD is both written and
    // passed on and would otherwise be computed twice; with no input an empty RDD is still
    // written.
    JavaRDD<Row> rdd = subscriber.getInput()
      .map( input -> expectedOutputs.isEmpty() ? input : input.cache() )
      .orElseGet( sparkContext::emptyRDD );

    expectedOutputs.forEach( output -> subscriber.addOutput( output, rdd ) );
    // The write is deferred to a driver action and the scheme is looked up when the action runs;
    // for example, file:/tmp/out picks saveAsLocalFile.
    subscriber.registerDriverAction(
      () -> fileActionMap.getOrDefault( getUri().getScheme(), DEFAULT_FILE_ACTION ).accept( rdd ) );
  }

  /**
   * Writes each partition through FileOutputContentFunction. saveAsTextFile then writes a
   * directory of part files at the URI. Failures are reported as an OperationErrorEvent
   * instead of being thrown.
   */
  @VisibleForTesting
  protected void saveDefaultAction( JavaRDD<Row> rdd )  {
    try {
      fileMeta.setFileFormat( NONE );
      FileOutputContentFunction partMap = new FileOutputContentFunction( transMeta.findStep( getId() ),
        metricsAccumulator, transLogger, operationLogger );
      JavaRDD<String> outputRdd = rdd
        .mapPartitions( partMap.asRegisteredFunction( fileMeta.getParentStepMeta().getStepID() ).toFlatMap() );
      // A name with a host keeps its scheme and host; other names are saved on the default file system.
      URI uri = getUri();
      String target = uri.getAuthority() == null ? uri.getPath() : uri.toString();
      // The result file is registered with the save target before the write starts.
      if ( fileMeta.isAddToResultFiles() ) {
        sparkEngineContext.addResultFile( target );
      }
      outputRdd.saveAsTextFile( target );
      if ( isFinalOperation ) {
        FinalOperationEvent.sendEvent( sparkContext, getUUID() );
      }
    } catch ( Exception e ) {
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
    }
  }

  //This entire operation runs on the driver, using the original TextFileOutput step
  private void saveAsLocalFile( JavaRDD<Row> rdd ) {
    try {
      // This path serves only file URIs and fails into the catch below otherwise.
      Preconditions.checkArgument( FILE.equals( getUri().getScheme() ) );
      TextFileOutput step = Util.getTypedStep( transMeta, operation.getId(), TextFileOutput.class );
      // The step needs the fields of the preceding step as its input layout before init.
      step.setInputRowMeta( MetaHelper.getPrevStepFields( transMeta, getId() ) );
      // A fresh Variables is supplied when the step has no parent variable space, so it always has
      // one before init.
      if ( step.getParentVariableSpace() == null ) {
        step.setParentVariableSpace( new Variables() );
      }
      if ( step.init( step.getStepMeta().getStepMetaInterface(),
        step.getStepDataInterface() ) && step.getErrors() == 0 ) {
        // The step pulls its rows through this handler, which returns whatever processRow last
        // stored in nextRow.
        step.setRowHandler( Util.rowGetter( () -> (Object[]) nextRow.get() ) );
        try {
          // toLocalIterator brings rows to the driver one partition at a time, and each row is
          // pushed through the step in order.
          rdd.toLocalIterator().forEachRemaining( row -> processRow( step, row ) );
          // After the real rows, one more call passes a row built with null data, so the handler
          // then gives the step that row.
          processRow( step, new KettleRow( MetaHelper.getRowMeta( transMeta, operation.getId() ), null ) );
          // File names come from the step's own result files here, unlike saveDefaultAction, which
          // registers the URI target.
          if ( fileMeta.isAddToResultFiles() ) {
            step.getResultFiles().forEach( ( fileName, resultFile ) -> sparkEngineContext.addResultFile( fileName ) );
          }
        } finally {
          // Disposed in finally so the step releases its output even when a row fails.
          step.dispose( step.getStepMeta().getStepMetaInterface(), step.getStepDataInterface() );
        }
        if ( isFinalOperation ) {
          FinalOperationEvent.sendEvent( sparkContext, getUUID() );
        }
      } else {
        // A failed init, or an init that logged errors, is reported as an event rather than
        // thrown, with a localized message naming the operation.
        OperationErrorEvent.sendEvent( sparkContext, getUUID(),
          new RuntimeException( BaseMessages.getString( PKG, ERROR_INITIALIZING, operation.getId() ) ) );
      }
    } catch ( Exception e ) {
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
    }
  }

  private void processRow( TextFileOutput step, Row row ) {
    nextRow.set( row.getObjects() );
    try {
      // Rows in and out are counted only when processRow returns true.
      if ( step.processRow( step.getStepMeta().getStepMetaInterface(), step.getStepDataInterface() ) ) {
        metricsAccumulator.addRowIn();
        metricsAccumulator.addRowOut();
      }
    } catch ( KettleException e ) {
      // Wrapped unchecked so it can leave the forEachRemaining lambda; the outer catch in
      // saveAsLocalFile turns it into an OperationErrorEvent.
      throw new RuntimeException( e );
    }

  }

  @VisibleForTesting
  java.net.URI getUri() {
    // Variables in the configured name are resolved first, then the date and time suffixes are
    // appended.
    String fileName = transMeta.environmentSubstitute( fileMeta.getFileName() );
    // A custom date-time format, when set, is appended with no separator and replaces the separate
    // date and time flags; otherwise, for example, /out/data with both flags becomes
    // /out/data_<date>_<time>.
    if ( fileMeta.isSpecifyingFormat() && !Utils.isEmpty( fileMeta.getDateTimeFormat() ) ) {
      fileName += now.format( DateTimeFormatter.ofPattern( fileMeta.getDateTimeFormat() ) );
    } else {
      if ( fileMeta.isDateInFilename() ) {
        fileName += "_" + now.format( DateTimeFormatter.ofPattern( DATE_PATTERN ) );
      }
      if ( fileMeta.isTimeInFilename() ) {
        fileName += "_" + now.format( DateTimeFormatter.ofPattern( TIME_PATTERN ) );
      }
    }

    try {
      Path path = new Path( fileName );
      java.net.URI uri = path.toUri();
      // A name without a scheme gets one: hdfs when the step ID contains hadoop or Hadoop,
      // otherwise file; for example, /tmp/out becomes hdfs:/tmp/out or file:/tmp/out.
      if ( uri.getScheme() == null ) {
        if ( fileMeta.getParentStepMeta().getStepID().matches( ".*[Hh]adoop.*" ) ) {
          uri = new java.net.URI( HDFS, uri.getHost(), uri.getPath(), uri.getFragment() );
        } else {
          uri = new java.net.URI( FILE, uri.getHost(), uri.getPath(), uri.getFragment() );
        }
      }
      return uri;
    } catch ( URISyntaxException e ) {
      // If the URI can't be rebuilt, the name is treated as a local file path.
      return new File( fileName ).toURI();
    }
  }
}
