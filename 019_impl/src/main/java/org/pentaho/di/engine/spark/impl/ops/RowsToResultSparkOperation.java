/*
 * Passes its upstream rows through unchanged and records that RDD as the final RDD on the shared
 * SparkEngineContext. The public constructor delegates to the package-private one, which reads the
 * parent TransMeta and the typed RowsToResultMeta. It then keeps the execution context. apply
 * takes the single input, hands it to the engine context, and sets it as this operation's output,
 * so both see the same lazy RDD.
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
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.rowstoresult.RowsToResultMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowsToResultSparkOperation extends BaseSparkOperation {

  private static final long serialVersionUID = 2219016759308906766L;
  private final Logger LOG = LoggerFactory.getLogger( RowsToResultSparkOperation.class );
  private final TransMeta transMeta;
  private final JavaSparkContext sparkContext;
  private final RowsToResultMeta rowsToResultMeta;
  private JavaRDD<Row> output;
  private SparkEngineContext sparkEngineContext;

  public RowsToResultSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                   JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    // The delegate sets every final field; only the engine context, which the shorter constructor
    // never sets, is stored afterwards.
    this( operation, stepMeta, sparkContext );
    // The cast throws ClassCastException if the engine passes any ExecutionContext other than a
    // SparkEngineContext.
    this.sparkEngineContext = (SparkEngineContext) executionContext;
  }

  /**
   * sparkEngineContext stays null on this path, so apply can only run on an instance built through
   * the public constructor.
   */
  RowsToResultSparkOperation( Operation operation, StepMeta stepMeta, JavaSparkContext sparkContext ) {
    super( operation );
    transMeta = stepMeta.getParentTransMeta();
    rowsToResultMeta = MetaHelper.getTypedStepMeta( stepMeta, RowsToResultMeta.class );
    this.sparkContext = sparkContext;
  }

  @Override
  public void apply( Subscriber subscriber ) {
    LOG.trace( "apply(subscriber: {})", subscriber );
    // Optional.get throws NoSuchElementException when there is no upstream input, since no
    // empty-RDD fallback is used here.
    output = subscriber.getInput().get();
    // Only the RDD reference is stored; no Spark action runs, so nothing is computed yet.
    sparkEngineContext.setFinalRdd( output );
    subscriber.setOutput( output );
  }

  @Override
  public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  public static SparkOperationFactory factory() {
    // Only the constructor reference is given to the factory; no row conversion functions are
    // registered for this step.
    return new SparkOperationFactory( RowsToResultSparkOperation::new );
  }

}
