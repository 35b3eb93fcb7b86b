package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.ModelElement;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.functions.KettleToSparkRowFunction;
import org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction;
import org.pentaho.di.engine.spark.spi.KettleRow;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.transexecutor.TransExecutorMeta;
import org.pentaho.di.trans.steps.transexecutor.TransExecutorParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a Trans Executor step on Spark. The incoming RDD becomes the initial RDD of a
 * subtransformation context, and the rows of its final RDD and its result file names are routed to
 * the configured target steps.
 */
public class TransExecutorSparkOperation extends BaseSparkOperation {

  private static final long serialVersionUID = -4186228183586733870L;

  private final Logger LOG = LoggerFactory.getLogger( TransExecutorSparkOperation.class );

  private final TransExecutorMeta transExecutorMeta;
  private final JavaSparkContext sparkContext;
  private final SparkEngineContext sparkEngineContext;
  private MetricsAccumulator metricsAccumulator = MetricsAccumulator.empty();

  @VisibleForTesting
  protected TransExecutorSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                         JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation );
    this.transExecutorMeta = MetaHelper.getTypedStepMeta( stepMeta, TransExecutorMeta.class );
    this.sparkContext = sparkContext;
    // The execution context must be a SparkEngineContext; any other type fails here with a
    // ClassCastException.
    this.sparkEngineContext = (SparkEngineContext) executionContext;
  }

  @Override
  public void apply( SparkOperation.Subscriber subscriber ) {
    LOG.trace( "apply(subscriber: {})", subscriber );
    this.metricsAccumulator = subscriber.getMetricsAccumulator();
    // With no input, an empty RDD is used, so the subtransformation still runs once, with no rows.
    JavaRDD<Row> input = subscriber.getInput().orElseGet( sparkContext::emptyRDD );

    // Unset target step names become empty Optionals, and an empty Optional never matches an
    // output below.
    Optional<String> outputRowsStep = Optional.ofNullable( transExecutorMeta.getOutputRowsSourceStep() );
    Optional<String> resultFilesStep = Optional.ofNullable( transExecutorMeta.getResultFilesTargetStep() );
    Optional<String> executorsOutputStep = Optional.ofNullable( transExecutorMeta.getExecutorsOutputStep() );

    // Each expected output goes to exactly one route, tested in this order. If one step is
    // configured as more than one target, MAIN wins over RESULT_ROWS, which wins over FILES. An
    // output with no logical operation gets an empty id and falls into NONE.
    Map<Route, List<SparkOperation>> outputGroups = subscriber.getExpectedOutputs()
      .stream().collect( Collectors.groupingBy( sparkOperation -> {
        Optional<String> logicalId = sparkOperation.getLogicalOperation().map( ModelElement::getId );
        if ( executorsOutputStep.isPresent() && logicalId.equals( executorsOutputStep ) ) {
          return Route.MAIN;
        } else if ( outputRowsStep.isPresent() && logicalId.equals( outputRowsStep ) ) {
          return Route.RESULT_ROWS;
        } else if ( resultFilesStep.isPresent() && logicalId.equals( resultFilesStep ) ) {
          return Route.FILES;
        } else {
          return Route.NONE;
        }
      } ) );

    // The subtransformation runs before routing, even when there are no expected outputs. Its
    // failures come back as empty RDDs, not exceptions.
    Map<Route, JavaRDD<Row>> results = executeSubTransformation( input, subscriber );
    JavaRDD<Row> resultRows = results.get( Route.RESULT_ROWS );
    JavaRDD<Row> files = results.get( Route.FILES );
    // Route.values() includes NONE and every expected output lands in some route, so this is true
    // whenever there is at least one expected output. The else branch only runs when there are
    // none.
    if ( Stream.of( Route.values() ).anyMatch( outputGroups::containsKey ) ) {
      // Write the input to the main output
      outputGroups.getOrDefault( Route.MAIN, ImmutableList.of() ).forEach( output ->
        subscriber.addOutput( output, input ) );

      // Result files go to the configured result files target step
      outputGroups.getOrDefault( Route.FILES, ImmutableList.of() ).forEach( output ->
        subscriber.addOutput( output, files ) );

      // Result rows go to the configured result rows target step
      outputGroups.getOrDefault( Route.RESULT_ROWS, ImmutableList.of() ).forEach( output ->
        subscriber.addOutput( output, resultRows ) );

      // Fallback in case something is pointing somewhere that's not listed
      outputGroups.getOrDefault( Route.NONE, ImmutableList.of() ).forEach( output ->
        subscriber.addOutput( output, sparkContext.emptyRDD() ) );
    } else {
      // Default case: add result rows to the default output.
      // The input won't be passed along, only used in the subtransformation.
      subscriber.setOutput( resultRows );
    }

  }

  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( TransExecutorSparkOperation::new, SparkToKettleRowFunction::new,
      KettleToSparkRowFunction::new );
  }

  /*
   * Runs the subtransformation on the given rows. The resulting rows are collected from the subtransformation
   * context and, together with the result file names, returned per route.
   */
  protected Map<Route, JavaRDD<Row>> executeSubTransformation( JavaRDD javaRDD, SparkOperation.Subscriber subscriber ) {
    // Every exception ends in the catch below, including failures from execute().get(),
    // getFinalRdd().get() and generateParamMapping. It is reported as an OperationErrorEvent and
    // both routes get empty RDDs.
    try {

      TransMeta transMeta = transExecutorMeta.getParentStepMeta().getParentTransMeta();
      String transformationPath;
      // A file name takes precedence over name plus directory. For example, directory "/sub" and
      // name "load" give "/sub/load".
      if ( transExecutorMeta.getFileName() != null ) {
        transformationPath = transMeta.environmentSubstitute( transExecutorMeta.getFileName() );

      } else {
        String transName = transMeta.environmentSubstitute( transExecutorMeta.getTransName() );
        String directoryPath = transMeta.environmentSubstitute( transExecutorMeta.getDirectoryPath() );
        transformationPath = directoryPath + "/" + transName;
      }

      SparkEngineContext subTransContext = sparkEngineContext.createSubTransContext( transformationPath );
      Map<String, Object> env = generateParamMapping( subTransContext );
      // An empty mapping leaves the context's environment untouched.
      if ( !env.isEmpty() ) {
        subTransContext.setEnvironment( env );
      }

      // The initial RDD must be set before the context is initialized and executed, so the
      // subtransformation reads these rows.
      subTransContext.setInitialRdd( javaRDD );
      subscriber.initializeContext( subTransContext, subTransContext.getTransformation() );

      /* Wait for the subtransformation to finish. */
      subTransContext.execute().get();

      // collect() brings every final row to the driver and parallelize() redistributes them. The
      // returned RDD then holds plain data instead of the subtransformation's lineage, and all of
      // it must fit in driver memory.
      JavaRDD<Row> resultRows = sparkContext.parallelize( subTransContext.getFinalRdd().get().collect() );
      List<Row> fileList = new ArrayList<>();
      // Each result file name becomes a one-field row whose field is named by the step's result
      // file name field.
      List<String> fields = Arrays.asList( transExecutorMeta.getResultFilesFileNameField() );
      for ( String file : subTransContext.getResultFiles() ) {
        fileList.add( new KettleRow( fields, new Object[] { file } ) );
      }
      // rows holding the names of the result files of the subtransformation
      JavaRDD<Row> files = sparkContext.parallelize( fileList );
      // Only RESULT_ROWS and FILES are ever put in this map.
      Map<Route, JavaRDD<Row>> result = new HashMap<>();
      result.put( Route.RESULT_ROWS, resultRows );
      result.put( Route.FILES, files );
      return result;
    } catch ( Exception e ) {
      // report the error and return empty results
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
      Map<Route, JavaRDD<Row>> result = new HashMap<>();
      result.put( Route.RESULT_ROWS, sparkContext.emptyRDD() );
      result.put( Route.FILES, sparkContext.emptyRDD() );
      return result;
    }
  }

  /**
   * Resolves the values of the variables used in the subtransformation. If inheriting all variables is enabled, the
   * parameter default of the parent transformation is used first; otherwise, or if it has none, the value mapped in
   * the TransExecutor step, then the default value of the subtransformation; if still not resolved an empty string.
   *
   * @param subTransContext context of the subtransformation
   * @return Map with parameters
   */
  @VisibleForTesting
  protected Map<String, Object> generateParamMapping( SparkEngineContext subTransContext ) {

    Map<String, Object> env = new HashMap<>();
    TransMeta childTransMeta = MetaHelper.getTransMeta( subTransContext.getTransformation() );
    List<String> usedVariables = childTransMeta.getUsedVariables();
    TransMeta parentTransMeta = transExecutorMeta.getParentStepMeta().getParentTransMeta();
    // The step's variable names and input values are paired by index. A duplicate name makes
    // Collectors.toMap throw IllegalStateException, which is not caught in this method.
    TransExecutorParameters transExecParams = transExecutorMeta.getParameters();
    // Map for parameters names and parameters values configured in the TransExecutor step
    // list of parameters names configured in the TransExecutor step
    List<String> keys = Arrays.asList( transExecParams.getVariable() );
    // list of parameters value configured in the TransExecutor step
    List<String> values = Arrays.asList( transExecParams.getInput() );
    // replace null with empty string to avoid NPE
    values.replaceAll( str -> {
      // Nulls become empty strings because Collectors.toMap rejects null values. A mapped but
      // blank value therefore counts as set and hides the subtransformation's own default.
      if ( str != null ) {
        return str;
      }
      return "";
    } );
    // map parameter names as the keys and parameter values as values.
    Map<String, String> transExecParamMap = IntStream.range( 0, keys.size() ).boxed()
      .collect( Collectors.toMap( keys::get, values::get ) );
    // Only variables the subtransformation uses get entries, and each one ends up with a non-null
    // value.
    for ( String usedVariableName : usedVariables ) {
      // loop over the param names used in the transformation
      String varVal = null;
      try {
        // Only check parent transformation if 'Inherit all Variables from the transformation' is checked (parameter: inheritingAllVariables)
        if ( transExecutorMeta.getParameters().isInheritingAllVariables() ) {
          // Check whether parent transformation has a parameter with the same name as the transformation used in the transformation
          varVal = parentTransMeta.getParameterDefault( usedVariableName );
        }

        if ( varVal == null ) {
          // It fails to load a value from parent transformation parameters
          // Check whether this parameter has been configured in the TransExecutor step parameters list
          varVal = transExecParamMap.get( usedVariableName );

          if ( varVal == null ) {
            // It fails to find the parameter in the TransExecutor step
            // Get the default value defined in the transformation definition itself
            varVal = childTransMeta.getParameterDefault( usedVariableName );

            if ( varVal == null ) {
              // Default is empty string if none of the above succeeded
              varVal = "";
            }
          }
        }
      } catch ( UnknownParamException e ) {
        // The error is reported here and rethrown unchecked. executeSubTransformation's catch then
        // reports it again and returns empty results.
        OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
        throw new RuntimeException( e );
      }
      // fill map with parameters and values
      env.put( usedVariableName, varVal );
    }

    return env;
  }

  /**
   * FILES and RESULT_ROWS are the only keys of the results map. NONE collects outputs that match
   * no configured step.
   */
  private enum Route {
    MAIN, FILES, RESULT_ROWS, NONE
  }

}
