/*
 * Runs transformations on Spark. prepare obtains a Spark context and wraps it, the transformation
 * and the operation resolver in a SparkEngineContext. shutdown stops the executor and closes that
 * context. The context is kept in a field so shutdown can close the one the latest prepare made.
 */
package org.pentaho.di.engine.spark.impl;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.core.annotations.EnginePlugin;
import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.ExecutionResult;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.Metrics;
import org.pentaho.di.engine.spark.api.SparkOperationResolver;

/**
 * Spark {@link Engine} implementation.
 */
@EnginePlugin( id = "spark", name = "Spark Engine" )
public class SparkEngine implements Engine {

  private final ExecutorService executorService;

  private final SparkOperationResolver resolver;

  private JavaSparkContext javaSparkContext;

  public SparkEngine( ExecutorService executorService, SparkOperationResolver operationResolver ) {
    super();
    this.executorService = executorService;
    this.resolver = operationResolver;
  }

  @Override
  public ExecutorService getExecutorService() {
    return executorService;
  }

  @Override
  public ExecutionContext prepare( Transformation trans ) {
    // SparkContext.getOrCreate reuses an already running context if there is one, so repeated
    // prepare calls wrap the same underlying context.
    javaSparkContext = new JavaSparkContext( SparkContext.getOrCreate() );
    return new SparkEngineContext( this, trans, javaSparkContext, resolver );
  }

  /**
   * Holds the per-operation metrics report exactly as passed in; the map is stored, not copied.
   */
  static class Result implements ExecutionResult {

    private static final long serialVersionUID = 6008932223982487127L;

    private final Map<Operation, Metrics> report;

    Result( Map<Operation, Metrics> report ) {
      this.report = report;
    }

    @Override
    public Map<Operation, Metrics> getDataEventReport() {
      return report;
    }

  }

  @Override
  public String getId() {
    // Reads the id from this class's EnginePlugin annotation, so it always matches the registered
    // plugin id.
    return SparkEngine.class.getAnnotation( EnginePlugin.class ).id();
  }

  @Override
  public void shutdown() {
    // The executor is shut down before the context is closed. Any exception is swallowed, so a
    // failure in the first step skips the second.
    try {
      if ( executorService != null ) {
        executorService.shutdown();
      }
      if ( javaSparkContext != null ) {
        javaSparkContext.close();
      }
    } catch ( Exception e ) {
      // failures during shutdown are ignored
    }
  }

}
