/*
 * Stops a transformation once more rows reach this step than a configured threshold allows. The
 * constructor reads four settings from the step meta by reflection and keeps defaults for any
 * value it could not read. apply hands retrieveAbortRows to the subscriber's driver-action
 * executor and publishes the resulting future as output. retrieveAbortRows maps the input through
 * AbortFunction and pulls at most threshold + 1 rows to the driver. If more than the threshold
 * arrive, it logs the offending row, then either marks the run FAILED or marks it FINISHED and
 * stops the transformation.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.functions.AbortFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Aborts the transformation once the number of incoming rows exceeds the configured threshold.
 */
public class AbortSparkOperation extends BaseSparkOperation {
  private static final Class<?> PKG = AbortSparkOperation.class;
  private static final String ROW_CAUSING_ABORT = "AbortSparkOperation.RowCausingAbort";
  private static final String ABORT_REACHED = "AbortSparkOperation.AbortReached";
  private final JavaSparkContext sparkContext;
  private final SparkEngineContext executionContext;
  private final StepMeta stepMeta;
  private final boolean logRows;
  private final boolean abortWithError;
  private final int rowThreshold;
  private final String message;

  @VisibleForTesting AbortSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                          JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation );
    this.sparkContext = sparkContext;
    // The cast requires a SparkEngineContext; any other ExecutionContext throws ClassCastException
    // here.
    this.executionContext = (SparkEngineContext) executionContext;
    this.stepMeta = stepMeta;
    StepMetaInterface abortMetaObj = stepMeta.getStepMetaInterface();
    // These defaults apply to any setting whose reflective read below does not complete.
    boolean logRows = false;
    boolean abortWithError = true;
    int rowThreshold = 0;
    String message = "IN ERROR Check Daemon Log."; //default setting.

    // The reads run in order and the first exception skips the rest, so values read before it are
    // kept and later ones keep their defaults; a getter returning null arrives here as
    // NullPointerException from invokeMethod.
    try {
      logRows = invokeMethod( abortMetaObj, "isAlwaysLogRows", null, Boolean.class );
      rowThreshold = invokeMethod( abortMetaObj, "getRowThreshold", null, Integer.class );
      abortWithError = invokeMethod( abortMetaObj, "isAbortWithError", null, Boolean.class );
      message = invokeMethod( abortMetaObj, "getMessage", null, String.class );
    } catch ( NullPointerException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e ) {
      e.printStackTrace( System.err );
    } finally {
      // Assigning in finally sets the final fields on both the success and the caught-failure
      // path.
      this.logRows = logRows;
      this.abortWithError = abortWithError;
      this.rowThreshold = rowThreshold;
      this.message = message;
    }
  }

  /**
   * Calls a public no-argument method by name and coerces its non-null result to clazz, using
   * clazz.valueOf when the runtime class differs; for example, a getter returning the String "5"
   * with clazz Integer.class resolves Integer.valueOf(String) and yields 5.
   */
  @SuppressWarnings( "unchecked" )
  private static <T> T invokeMethod( Object clsObj, String methodName, Object[] inputParameters, Class<T> clazz )
    throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NullPointerException {

    Class cls = clsObj.getClass();
    Method method = cls.getMethod( methodName ); // check if the method exists
    // A null argument array is accepted for a method with no parameters.
    Object obj = method.invoke( clsObj, inputParameters ); // the method is supposed to return a value.

    T result = null;
    if ( obj != null ) {
      // Convert the returned value with the target type's valueOf when its class differs
      // from the result type that we want.
      if ( clazz != obj.getClass() ) {
        Object[] params = new Object[1];
        params[ 0 ] = obj;

        // getMethod needs a valueOf whose parameter type exactly matches the returned object's
        // class; otherwise NoSuchMethodException propagates to the caller.
        method = clazz.getMethod( "valueOf", obj.getClass() );
        obj = method.invoke( clazz, params );
        result = clazz.cast( obj );

      } else {
        result = clazz.cast( obj );
      }
    } else {
      // A null return is rejected so that the constructor's catch falls back to the defaults.
      String errMsg = cls.getName() + ":" + methodName
        + " is returning null and it is not allowed to return null.";

      throw new NullPointerException( errMsg );
    }
    return result;
  }

  public static SparkOperationFactory factory() {
    // Pairs this operation's constructor with AbortFunction, the function class it runs on the
    // rows.
    return new SparkOperationFactory( AbortSparkOperation::new, AbortFunction::new );
  }

  @Override
  public void apply( SparkOperation.Subscriber subscriber ) {
    // The executor argument hands the supplier to registerDriverAction, so the row check runs
    // whenever the subscriber runs its driver actions.
    subscriber.setOutput(
      CompletableFuture.supplyAsync( () -> retrieveAbortRows( subscriber ), subscriber::registerDriverAction ) );
  }

  /**
   * {@inheritDoc}
   *
   * @return a reference to the logical operation for which this SparkOperation wraps for execution.
   */
  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  private JavaRDD<Row> retrieveAbortRows( SparkOperation.Subscriber subscriber ) {

    // A negative threshold throws here, inside the async task, which completes the output future
    // exceptionally.
    Preconditions.checkArgument( rowThreshold >= 0 );

    MetricsAccumulator metricsAccumulator = subscriber.getMetricsAccumulator();
    // With no input an empty RDD is used, so take returns nothing and no abort happens.
    JavaRDD<Row> output = subscriber
      .getInput()
      .orElseGet( sparkContext::emptyRDD )
      .map( new AbortFunction( stepMeta, subscriber, logRows ).asRegisteredFunction( stepMeta.getStepID() ) );

    // One row past the threshold is enough to detect an overflow. With threshold 3, take(4)
    // returning 4 rows gives 4 > 3, and the fourth row is reported; with threshold 0, any single
    // row triggers the abort.
    List<Row> rows = output.take( this.rowThreshold + 1 );

    if ( rows.size() > this.rowThreshold ) {
      subscriber.getLogger().error( BaseMessages.getString( PKG, ROW_CAUSING_ABORT,
        this.rowThreshold, rows.get( rows.size() - 1 ) ) );

      subscriber.getLogger().error( message );

      if ( abortWithError ) {
        metricsAccumulator.addRowError();

        // Falls back to the bundled abort message if message is null.
        subscriber.updateStatus( Status.FAILED,
          Optional.ofNullable( message ).orElse( BaseMessages.getString( PKG, ABORT_REACHED ) ) );
      } else {
        // Without an error the run is reported as finished and the transformation is then stopped.
        subscriber.updateStatus( Status.FINISHED, message );
        this.executionContext.stopTransformation();
      }
    }

    // Only the rows already taken are passed downstream: all input when under the threshold,
    // otherwise threshold + 1 rows.
    return sparkContext.parallelize( rows );
  }

}
