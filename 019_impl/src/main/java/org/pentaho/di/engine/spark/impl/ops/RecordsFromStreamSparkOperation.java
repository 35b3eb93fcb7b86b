/*
 * Supplies the rows of a Records From Stream step from the initial RDD stored in the Spark engine
 * context. Each partition of that RDD goes through KettleRowMappingFunction, registered under the
 * step's ID and counting into the subscriber's metrics accumulator. The mapped RDD becomes the
 * subscriber's output, and when the context holds no initial RDD no output is set.
 */
package org.pentaho.di.engine.spark.impl.ops;

import java.util.Optional;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.impl.functions.KettleRowMappingFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.recordsfromstream.RecordsFromStreamMeta;

/**
 * Maps the rows of the initial RDD held by the engine context through the Records From Stream step.
 */
public class RecordsFromStreamSparkOperation extends BaseSparkOperation {

  private final TransMeta transMeta;
  private final JavaSparkContext sparkContext;

  /**
   * Set only by the public constructor, through a cast that throws ClassCastException for anything
   * other than a SparkEngineContext; apply needs it, so an instance built by the package-private
   * constructor must not be applied.
   */
  private transient SparkEngineContext executionContext;

  /**
   * Supplies the parent step meta given to the mapping function and the step ID that the function
   * is registered under.
   */
  private final transient RecordsFromStreamMeta consumerMeta;

  public RecordsFromStreamSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                  JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    this( operation, stepMeta, sparkContext );
    this.executionContext = (SparkEngineContext) executionContext;
  }

  RecordsFromStreamSparkOperation( Operation operation, StepMeta stepMeta,
                                           JavaSparkContext sparkContext ) {
    super( operation );
    this.transMeta = stepMeta.getParentTransMeta();
    this.consumerMeta = MetaHelper.getTypedStepMeta( stepMeta, RecordsFromStreamMeta.class );
    this.sparkContext = sparkContext;
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( RecordsFromStreamSparkOperation::new, KettleRowMappingFunction::new );
  }

  @Override
  public void apply( SparkOperation.Subscriber subscriber ) {

    // When the context has no initial RDD, this does nothing and the subscriber receives no
    // output.
    executionContext.getInitialRdd()
        .ifPresent( inputRdd -> {
          JavaRDD<Row> outputRdd = inputRdd
              .mapPartitions( new KettleRowMappingFunction( consumerMeta.getParentStepMeta(), subscriber.getMetricsAccumulator() )
                  .asRegisteredFunction( consumerMeta.getParentStepMeta().getStepID() ).toFlatMap() );
          subscriber.setOutput( outputRdd );
        } );

  }

  @Override
  public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

}
