package org.pentaho.di.engine.spark.api;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.ExecutionResult;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.Metrics;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.functions.WaitForeverFunction;
import org.pentaho.di.engine.spark.impl.logger.FunctionLogger;
import org.pentaho.di.engine.spark.spi.KettleRow;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.streaming.common.BaseStreamStepMeta;

/**
 * Base class for Spark streaming steps.
 * It builds a stream from the input consumer step and passes each micro-batch RDD
 * to the subtransformation.
 *
 * The operation's own output RDD only serves to start execution; output records
 * come from the inner subtransformation.
 */
public abstract class BaseSparkStreamingOperation extends BaseSparkOperation {

  //driver-side state, not serialized
  private transient SparkEngineContext executionContext;
  /**
   * Transient fields are driver-side only and are null in deserialized copies.
   */
  private transient Map<String, Transformation> subTransformations;
  protected final transient JavaSparkContext sparkContext;
  protected final transient BaseStreamStepMeta consumerMeta;
  protected final transient TransMeta transMeta;

  protected transient Transformation transformation;
  protected transient Subscriber subscriber;
  protected transient JavaStreamingContext javaStreamingContext;
  protected transient FunctionLogger operationLogger = FunctionLogger.empty();

  protected BaseSparkStreamingOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                         JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    this( operation, stepMeta, sparkContext );
    this.executionContext = (SparkEngineContext) executionContext;
    this.transformation = transformation;
    // The "SubTransformations" config must be present. Optional.get throws if it is missing.
    this.subTransformations = (HashMap<String, Transformation>) transformation.getConfig( "SubTransformations" ).get();
  }

  /**
   * This constructor leaves executionContext and transformation null.
   * executeStreamingTransformation needs executionContext.
   */
  public BaseSparkStreamingOperation( Operation operation, StepMeta stepMeta, JavaSparkContext sparkContext ) {
    super( operation );
    this.transMeta = stepMeta.getParentTransMeta();
    this.consumerMeta = MetaHelper.getTypedStepMeta( stepMeta, BaseStreamStepMeta.class );
    this.sparkContext = sparkContext;
  }

  /**
   * Build stream
   * @return stream
   */
  protected abstract JavaInputDStream<JavaRDD> buildStream();

  /**
   * Maps a batch RDD of the input step to the records passed to the subtransformation.
   * Each subclass provides the logic for its own input step.
   *
   * @param javaRDD batch RDD from the stream
   * @return rows for the subtransformation
   */
  protected abstract JavaRDD<org.pentaho.di.engine.api.model.Row> mapPartitions( JavaRDD javaRDD );

  @VisibleForTesting
  protected void executeStreamingTransformation() {
    try {
      checkMeta();
      // Spark Duration is in milliseconds. After variable substitution the value must parse as a
      // long; a NumberFormatException is caught below and reported.
      Duration duration = new Duration( Long.parseLong( transMeta.environmentSubstitute( consumerMeta.getBatchDuration() ) ) );

      // A context set beforehand, such as through the test setter, is reused. A new one is
      // registered with the engine context.
      if ( null == javaStreamingContext ) {
        javaStreamingContext = new JavaStreamingContext( sparkContext, duration );
        executionContext.registerStreamingContext( javaStreamingContext );
      }

      //connect to input stream and add action
      JavaInputDStream<?> stream = buildStream();

      // The intersection cast makes the lambda Serializable, as Spark requires for DStream
      // functions.
      stream.foreachRDD( (VoidFunction & Serializable) rdd -> executeSubTransformation( (JavaRDD) rdd ) );
      javaStreamingContext.start();
      // Blocks this background thread until the context stops, either from
      // executeSubTransformation or externally.
      javaStreamingContext.awaitTermination();
    } catch ( Throwable e ) {
      // This runs asynchronously, so every Throwable is reported as an operation error event
      // instead of propagating.
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
    }
  }

  private void checkMeta() {
    List<CheckResultInterface> remarks = new ArrayList<>();
    RowMetaInterface rowMeta = MetaHelper.getRowMeta( transMeta, operation.getId() );
    StepMeta stepMeta = MetaHelper.getStepMeta( getId(), transMeta );
    consumerMeta.check( remarks, transMeta, stepMeta, rowMeta, new String[] {}, new String[] {}, rowMeta, transMeta, null, null );
    // Any remark, whatever its type, is reported as an error. Streaming still goes on after the
    // event.
    if ( remarks.size() > 0 ) {
      String checkErrorMsg = remarks.stream().map( r -> r.getText() ).collect( Collectors.joining( "\n" ) );
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), new RuntimeException( checkErrorMsg ) );
    }
  }

  /**
   * Runs the subtransformation in a new context for the given batch;
   * stops the streaming context when rows were dropped or execution failed.
   * @param javaRDD batch RDD from the stream
   */
  protected void executeSubTransformation( JavaRDD javaRDD ) {
    String transformationPath = transMeta.environmentSubstitute( consumerMeta.getTransformationPath() );
    SparkEngineContext subTransContext = executionContext.createSubTransContext( transformationPath );
    // The mapped rows are cached so the subtransformation does not recompute them for each action.
    subTransContext.setInitialRdd( mapPartitions( javaRDD ).cache() );
    subscriber.initializeContext( subTransContext, subTransContext.getTransformation() );
    try {
      ExecutionResult executionResult = subTransContext.execute().get();
      // The first step that dropped any row stops streaming.
      executionResult.getDataEventReport().entrySet().stream()
        .map( e -> ( (Metrics) e.getValue() ).getDropped() )
        .filter( v -> v > 0 )
        .findFirst()
        .ifPresent( v -> javaStreamingContext.stop() );
    } catch ( Exception e ) {
      // The failure is reported, then the context stops, which releases awaitTermination.
      subscriber.updateStatus( Status.FAILED, e.getMessage() );
      javaStreamingContext.stop();
    }
  }

  /**
   * create DStream({@link JavaInputDStream}) from input consumer step and feed the transformation
   * into the inner transformation.
   *
   * @param subscriber subscriber
   */
  @Override public void apply( Subscriber subscriber ) {
    this.subscriber = subscriber;
    this.operationLogger = Util.getOperationLogger( subscriber );
    // Streaming runs on the executor supplied by the subscriber, so apply returns at once.
    CompletableFuture.runAsync( this::executeStreamingTransformation, subscriber::registerDriverAction );
    Row row = new KettleRow( Collections.singletonList( "name" ), new Object[] { "value" } );
    //adding some data to start execution, otherwise subtransformations will not be executed
    //as spark need to collect RDD with records
    JavaRDD<Row> rdd = sparkContext.parallelize( Collections.singletonList( row ) )
      .filter( new WaitForeverFunction().asRegisteredFunction( consumerMeta.getParentStepMeta().getStepID() ) );
    // The output is only the placeholder RDD. Real records come from the subtransformation.
    subscriber.setOutput( rdd );
  }

  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @VisibleForTesting
  public void setJavaStreamingContext( JavaStreamingContext javaStreamingContext ) {
    this.javaStreamingContext = javaStreamingContext;
  }

  @VisibleForTesting
  public void setSubscriber( Subscriber subscriber ) {
    this.subscriber = subscriber;
  }

}
