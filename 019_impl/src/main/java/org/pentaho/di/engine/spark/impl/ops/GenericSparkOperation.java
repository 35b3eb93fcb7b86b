/*
 * Runs a step that has no dedicated Spark operation through a KettleStepFunction wrapper. apply
 * gives the wrapper the subscriber's metrics accumulator, registers any accumulators Spark does
 * not yet know, and attaches transformation and operation loggers when their accumulators exist.
 * With input, the step runs per partition via mapPartitions. Without input, it runs once on the
 * driver and its rows are parallelized into an RDD. The output is always handed over as a
 * CompletableFuture.
 */
package org.pentaho.di.engine.spark.impl.ops;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.util.AccumulatorV2;
import org.apache.spark.util.CollectionAccumulator;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.logger.FunctionLogger;
import org.pentaho.di.engine.spark.spi.KettleStepFunction;
import org.pentaho.di.trans.step.StepMeta;

public class GenericSparkOperation extends BaseSparkOperation {
  private static final Class<?> PKG = GenericSparkOperation.class;
  private final JavaSparkContext sparkContext;
  private final boolean parallelSafe;
  private final String stepID;
  private KettleStepFunction wrapper;

  public GenericSparkOperation( JavaSparkContext sparkContext, Operation operation, StepMeta stepMeta, boolean parallelSafe ) {
    this( sparkContext, operation, parallelSafe, new KettleStepFunction( stepMeta ), stepMeta.getStepID() );
  }

  private GenericSparkOperation( JavaSparkContext sparkContext, Operation operation,
                                 boolean parallelSafe, KettleStepFunction stepFunction, String stepID ) {
    super( operation );
    this.sparkContext = sparkContext;
    this.parallelSafe = parallelSafe;
    this.wrapper = stepFunction;
    this.stepID = stepID;
  }

  public void apply( SparkOperation.Subscriber subscriber ) {
    Optional<JavaRDD<Row>> input = subscriber.getInput();

    //force single partition if the wrapped step is not parallel safe
    input = input.map( rdd -> !parallelSafe ? rdd.coalesce( 1 ) : rdd );

    // Accumulators must be registered with the SparkContext before tasks use them; those already
    // registered are skipped.
    Map<String, AccumulatorV2> accumulators = subscriber.getAccumulators();
    MetricsAccumulator metricsAccumulator = subscriber.getMetricsAccumulator();
    wrapper.setMetricsAccumulator( metricsAccumulator );
    //register accumulators
    accumulators.values().stream().filter( acc -> !acc.isRegistered() ).forEach( sparkContext.sc()::register );

    //wire logging
    Optional.ofNullable( accumulators.get( SparkEngineContext.TRANS_LOGGING_ACCUM ) )
        .map( CollectionAccumulator.class::cast )
        .map( FunctionLogger::new )
        .ifPresent( functionLogger -> wrapper.setTransLogger( functionLogger ) );

    // Each logger is set only when its collection accumulator is present; otherwise the wrapper's
    // logger is left untouched.
    Optional.ofNullable( accumulators.get( SparkEngineContext.OP_LOGGING_ACCUM ) )
        .map( CollectionAccumulator.class::cast )
        .map( FunctionLogger::new )
        .ifPresent( functionLogger -> wrapper.setOperationLogger( functionLogger ) );

    // With input, the mapped RDD is available at once, so the future is already complete.
    CompletableFuture<JavaRDD<Row>> output = input
      .map( rdd -> CompletableFuture.completedFuture( rdd.mapPartitions( wrapper ) ) )
      .orElseGet(
          () -> {
            // No input rows exist on this path, so row-in counting is turned off.
            metricsAccumulator.setCountRowIn( false );
            // registerDriverAction serves as the executor, so runOnDriver runs only when the
            // subscriber carries out its driver actions, and the output future completes after
            // that.
            CompletableFuture<List<Row>> rows = CompletableFuture.supplyAsync( wrapper::runOnDriver, subscriber::registerDriverAction );
            // A failure from runOnDriver is reported as an OperationErrorEvent against this
            // operation.
            rows.exceptionally( th -> {
              OperationErrorEvent.sendEvent( sparkContext, getUUID(), th );
              return null;
            } );
            return rows.thenApply( sparkContext::parallelize );
          } );

    subscriber.setOutput( output );

  }

  @Override
  public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  public boolean isParallelSafe() {
    return parallelSafe;
  }
}
