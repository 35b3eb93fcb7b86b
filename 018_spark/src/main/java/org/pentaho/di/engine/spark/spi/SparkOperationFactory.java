/*
 * Lets a plugin supply its Spark operations and functions. Operations are delegated to a
 * SparkOperationResolver, and functions are kept as suppliers keyed by the class name of the
 * instance each supplier builds. RegisteredFunction uses getFunction on workers to rebuild a
 * function from its class name.
 */
package org.pentaho.di.engine.spark.spi;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperationResolver;
import org.pentaho.di.trans.step.StepMeta;

public class SparkOperationFactory {

  private final SparkOperationResolver constructor;
  /**
   * Keyed by the runtime class name of the instances the supplier builds, which is the name
   * RegisteredFunction stores.
   */
  private final ImmutableMap<String, Supplier<ConfigurableFunction>> functionSuppliers;

  @SafeVarargs
  public SparkOperationFactory( SparkOperationResolver sparkOperationConstructor,
                                Supplier<ConfigurableFunction>... functionConstructors ) {
    this( sparkOperationConstructor, Arrays.stream( functionConstructors ) );
  }

  public SparkOperationFactory(
    SparkOperationResolver sparkOperationConstructor,
    Stream<Supplier<ConfigurableFunction>> functionConstructors ) {
    this.constructor = sparkOperationConstructor;
    // Each supplier is called once here just to learn the class name, and that instance is
    // discarded; two suppliers that build the same class make Collectors.toMap throw
    // IllegalStateException.
    this.functionSuppliers = ImmutableMap.copyOf( functionConstructors.collect( Collectors.toMap(
      supplier -> supplier.get().getClass().getName(),
      Function.identity()
    ) ) );
  }

  public SparkOperation getOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                      JavaSparkContext sparkContext, ExecutionContext executionContext )
    throws KettlePluginException {
    // All operations come from the resolver given at construction; this class adds nothing to
    // them.
    return constructor.resolve( operation, transformation, stepMeta, sparkContext, executionContext );
  }

  @SuppressWarnings( { "rawtypes", "unchecked" } )
  public <T, R> ConfigurableFunction<T, R> getFunction( String className ) {
    // Each call builds a new function, so callers never share an instance; an unknown class name
    // throws IllegalArgumentException.
    return (ConfigurableFunction<T, R>) Optional.ofNullable( functionSuppliers.get( className ) )
      .map( Supplier::get )
      .orElseThrow( () -> new IllegalArgumentException( className + " is not a registered function" ) );
  }
}
