/*
 * Supplies the starting rows for a Rows From Result step from the Spark engine context. apply
 * takes the context's initial RDD, or an empty RDD when none is present, so every call sets an
 * output. The rows pass through unchanged, with no conversion and no metric counting. The factory
 * is therefore built from the constructor alone, with no row function.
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
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.rowsfromresult.RowsFromResultMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes the initial RDD held by the engine context on as output, or an empty RDD if there is none.
 */
public class RowsFromResultSparkOperation extends BaseSparkOperation {

  private static final long serialVersionUID = -627080571013442922L;

  /**
   * A per-instance logger, used only for the trace message in apply.
   */
  private final Logger LOG = LoggerFactory.getLogger( RowsFromResultSparkOperation.class );

  private final TransMeta transMeta;
  private final JavaSparkContext sparkContext;

  /**
   * Set only by the public constructor, through a cast that throws ClassCastException for anything
   * but a SparkEngineContext; apply dereferences it, so it must be set before apply is called.
   */
  private SparkEngineContext executionContext;

  private final RowsFromResultMeta rowsFromResultMeta;

  public RowsFromResultSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                           JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    this( operation, stepMeta, sparkContext );
    this.executionContext = (SparkEngineContext) executionContext;
  }

  RowsFromResultSparkOperation( Operation operation, StepMeta stepMeta,
                                        JavaSparkContext sparkContext ) {
    super( operation );
    this.transMeta = stepMeta.getParentTransMeta();
    this.rowsFromResultMeta = MetaHelper.getTypedStepMeta( stepMeta, RowsFromResultMeta.class );
    this.sparkContext = sparkContext;
  }

  @Override
  public void apply( SparkOperation.Subscriber subscriber ) {
    LOG.trace( "apply(subscriber: {})", subscriber );
    // Get the list of rows as JavaRDD from initialRdd supplier and set output
    JavaRDD<Row> output = executionContext.getInitialRdd().orElse( sparkContext.emptyRDD() );
    subscriber.setOutput( output );
  }

  @Override
  public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  public static SparkOperationFactory factory() {
    // Only the constructor is registered, because apply passes rows through without a row
    // function.
    return new SparkOperationFactory( RowsFromResultSparkOperation::new );
  }
}
