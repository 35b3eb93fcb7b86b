/*
 * Splits the input rows of a filter step into accepted and rejected sets using two
 * KettleFilterFunction passes, then routes those sets to downstream operations. Expected outputs
 * are grouped by whether their logical operation ID matches the configured true or false target
 * step name. When at least one output matches a target, each group receives its branch and
 * unmatched outputs receive an empty RDD. Otherwise the accepted rows become the single output.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.ModelElement;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.functions.KettleFilterFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.filterrows.FilterRowsMeta;

public class FilterSparkOperation extends BaseSparkOperation {

  private static final String TRUE = "TRUE";
  private static final String FALSE = "FALSE";
  private static final String NONE = "NONE";
  private final TransMeta transMeta;
  private final FilterRowsMeta filterMeta;
  private final JavaSparkContext sparkContext;
  private final ExecutionContext executionContext;

  FilterSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                  JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation );
    this.transMeta = stepMeta.getParentTransMeta();
    this.filterMeta = MetaHelper.getTypedStepMeta( stepMeta, FilterRowsMeta.class );
    this.sparkContext = sparkContext;
    this.executionContext = executionContext;
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( FilterSparkOperation::new,
      new Supplier[] { KettleFilterFunction::new } );
  }

  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  public void apply( SparkOperation.Subscriber subscriber ) {

    // With no input, both branches filter an empty RDD.
    JavaRDD<Row> input = subscriber.getInput().orElseGet( sparkContext::emptyRDD );

    // Either target may be unset, and an absent name never matches an output.
    Optional<String> trueStepname = Optional.ofNullable( filterMeta.getTrueStepname() );
    Optional<String> falseStepname = Optional.ofNullable( filterMeta.getFalseStepname() );

    //group expected outputs by kind
    Map<String, List<SparkOperation>> outputGroups =
      subscriber.getExpectedOutputs().stream().collect( Collectors.groupingBy( sparkOperation -> {
        // Outputs without a logical operation give an empty ID and fall into NONE; a name set as
        // both targets groups as TRUE, since that test comes first.
        Optional<String> logicalId = sparkOperation.getLogicalOperation().map( ModelElement::getId );
        if ( trueStepname.isPresent() && logicalId.equals( trueStepname ) ) {
          return TRUE;
        } else if ( falseStepname.isPresent() && logicalId.equals( falseStepname ) ) {
          return FALSE;
        } else {
          return NONE;
        }
      } ) );

    StepMeta stepMeta = transMeta.findStep( getId() );
    // Only the accepted pass records metrics; the rejected pass evaluates each row again with an
    // empty accumulator, so rows are not counted twice.
    JavaRDD<Row> accepted = input.filter( new KettleFilterFunction( stepMeta, true, subscriber.getMetricsAccumulator() )
        .asRegisteredFunction( stepMeta.getStepID() ) );
    JavaRDD<Row> rejected =
        input.filter( new KettleFilterFunction( stepMeta, false, MetricsAccumulator.empty() )
            .asRegisteredFunction( stepMeta.getStepID() ) );
    //now assign outputs based on who wanted what.
    if ( Stream.of( TRUE, FALSE ).anyMatch( outputGroups::containsKey ) ) {
      outputGroups.getOrDefault( TRUE, ImmutableList.of() ).forEach( output -> subscriber.addOutput( output, accepted ) );
      outputGroups.getOrDefault( FALSE, ImmutableList.of() ).forEach( output -> subscriber.addOutput( output, rejected ) );
      outputGroups.getOrDefault( NONE, ImmutableList.of() ).forEach( output -> subscriber.addOutput( output, sparkContext.emptyRDD() ) );
    } else {
      subscriber.setOutput( accepted );
    }
  }
}
