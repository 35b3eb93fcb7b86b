package org.pentaho.di.engine.spark.api;

import static java.util.concurrent.CompletableFuture.completedFuture;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.util.AccumulatorV2;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.ModelElement;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.Metrics;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.logger.OperationLogger;

/**
 * A model element that may be mapped to a Spark operation.
 */
public interface SparkOperation extends ModelElement {

  /**
   * An operation id, which must be unique within the execution scope
   *
   * @return unique identifier for operation
   */
  String getId();


  /**
   * The unique hop operation UUID that this spark operation maps to.
   *
   * @return hop operation UUID.
   */
  String getUUID();

  /**
   * Apply this operation, reading inputs from and registering outputs with the provided subscriber.
   *
   * @param subscriber access to inputs and outputs of this operation
   */
  void apply( Subscriber subscriber );

  /**
   * Access the hop logical operation, if available
   */
  default Optional<Operation> getLogicalOperation() {
    return Optional.empty();
  }

  /**
   * The hook by which this operation might access existing inputs and register its outputs
   */
  interface Subscriber {
    Set<SparkOperation> getExpectedOutputs();

    Set<SparkOperation> getExpectedErrorOutputs();

    Map<SparkOperation, JavaRDD<Row>> getInputs();

    /**
     * Merging loses which upstream operation each row came from; use getInputs to keep that.
     */
    default Optional<JavaRDD<Row>> getInput() {
      // Unions every input RDD into one. The result is empty when there are no inputs, and a
      // single input is returned as is. Spark's union keeps duplicate rows.
      return getInputs().values().stream().reduce( JavaRDD::union );
    }

    /**
     * Outputs are futures, so an operation may register a destination before its RDD is built.
     */
    void addOutput( SparkOperation destination, CompletableFuture<JavaRDD<Row>> output );

    default void addOutput( SparkOperation destination, JavaRDD<Row> output ) {
      // Wraps a ready RDD in an already completed future so both overloads feed the same
      // asynchronous path.
      addOutput( destination, completedFuture( output ) );
    }

    void addErrorOutput( SparkOperation destination, CompletableFuture<JavaRDD<Row>> output );

    default void addErrorOutput( SparkOperation destination, JavaRDD<Row> output ) {
      // This is the same completed-future wrapper as addOutput; setOutput and setErrorOutput work
      // the same way.
      addErrorOutput( destination, completedFuture( output ) );
    }

    default void setOutput( JavaRDD<Row> output ) {
      setOutput( completedFuture( output ) );
    }

    void setOutput( CompletableFuture<JavaRDD<Row>> output );

    default void setErrorOutput( JavaRDD<Row> output ) {
      setErrorOutput( completedFuture( output ) );
    }

    void setErrorOutput( CompletableFuture<JavaRDD<Row>> errorOutput );


    /**
     * Register an action to be invoked by the driver.
     *
     * @param action
     */
    void registerDriverAction( Runnable action );


    /**
     * Update the metrics for this operation
     * @param metricsUpdater
     */
    void updateMetrics( UnaryOperator<Metrics> metricsUpdater );

    /**
     * Access the set of accumulators registered by this subscriber
     * @return map of accumulators by name
     */
    Map<String, AccumulatorV2> getAccumulators();

    OperationLogger getLogger();

    MetricsAccumulator getMetricsAccumulator();

    void updateStatus( Status status, String message );

    /**
     * Finish subscription, capture the cause of failure if any
     *
     * @param cause nullable
     */
    void finalize( Throwable cause );

    void initializeContext( ExecutionContext context, Transformation transformation );
  }
}
