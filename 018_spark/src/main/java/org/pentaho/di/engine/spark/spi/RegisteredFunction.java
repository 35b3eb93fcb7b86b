/*
 * Serializable handle that lets a ConfigurableFunction run on Spark workers. It carries only the
 * plugin id, the function's class name and an immutable copy of its configuration; the live
 * function is transient. On the first call in a JVM where no function is held, the function is
 * looked up and configured, then reused for later calls. toFlatMap and toPair wrap call as
 * serializable Spark function types.
 */
package org.pentaho.di.engine.spark.spi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.engine.spark.SystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * This class allows ConfigurableFunctions to be serialized, and dynamically re-referenced on the worker nodes by their className & pluginId.
 * The function is looked up through the plugin registry of
 * {@link org.pentaho.di.engine.spark.SystemManager}, then configured.
 */
public final class RegisteredFunction<T, R> implements Function<T, R> {
  private static final long serialVersionUID = -8317956561111332369L;
  private static final Logger LOG = LoggerFactory.getLogger( RegisteredFunction.class );
  /**
   * Public and mutable so the plugin registry source can be replaced; call reads the registry from
   * this field.
   */
  @VisibleForTesting public static SystemManager systemManager = SystemManager.getInstance();

  private final String pluginId;
  private final String className;
  private final ImmutableMap<String, Serializable> config;
  /**
   * Null after deserialization, which is what triggers the lookup in call.
   */
  private transient ConfigurableFunction<T, R> function;

  public RegisteredFunction( String pluginId, String className, Map<String, ? extends Serializable> config ) {
    this.pluginId = pluginId;
    this.className = className;
    // The configuration is copied, so it is fixed at construction.
    this.config = ImmutableMap.copyOf( config );
  }

  public RegisteredFunction( String pluginId, ConfigurableFunction<T, R> function ) {
    // The configuration is taken from the function at this point, so later changes to the function
    // show up only in the locally held function, not in what is sent to workers.
    this( pluginId, function.getClass().getName(), function.getConfig() );
    this.function = function;
  }

  public String getPluginId() {
    return pluginId;
  }

  public String getClassName() {
    return className;
  }

  public ImmutableMap<String, Serializable> getConfig() {
    return config;
  }

  @Override public R call( T input ) throws Exception {
    if ( function == null ) {
      SystemManager.getInstance().initializeOnce();
      LOG.debug( this.toString() );
      PluginRegistry pluginRegistry = systemManager.getPluginRegistry();
      // The function is looked up among step plugins, so pluginId must be the id of a registered
      // step plugin.
      PluginInterface plugin = pluginRegistry.getPlugin( StepPluginType.class, pluginId );
      if ( plugin == null ) {
        throw new KettlePluginException( pluginId + " not found" );
      }
      // The plugin's SparkOperationFactory class is loaded, and that factory returns a new
      // function for className, or throws IllegalArgumentException when the name is not
      // registered.
      function = pluginRegistry.loadClass( plugin, SparkOperationFactory.class ).getFunction( className );
      function.getLogChannel().logDebug( "Function class " + function.getClass().getName() );
      function.getLogChannel().logDetailed( String.format( "Loaded function class %s from pluginID %s", className, pluginId ) );
      function.getLogChannel().logDetailed( "Configuring with " + config.keySet() );

      // Restores the state the function had when this handle was built, since the new instance
      // starts unconfigured.
      function.setConfig( config );
    }
    return function.call( input );
  }

  public <O> FlatMapFunction<T, O> toFlatMap() {
    // The intersection cast makes the lambda serializable so Spark can ship it; it captures this
    // handle, which is itself serializable. The unchecked cast requires the function to actually
    // return an Iterator.
    return (FlatMapFunction<T, O> & Serializable) t -> {
      try {
        return (Iterator<O>) call( t );
      } catch ( Throwable e ) {
        throw rethrow( e );
      }
    };
  }

  public <T1, T2> PairFunction<T, T1, T2> toPair() {
    return (PairFunction<T, T1, T2> & Serializable) t -> {
      try {
        // The function's result must be a Tuple2, otherwise a ClassCastException is thrown here.
        return (Tuple2<T1, T2>) call( t );
      } catch ( Throwable e ) {
        throw rethrow( e );
      }
    };
  }


  /**
   * Re-throws a {@link Throwable} without a {@code throws} declaration.<br>
   */
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
    // Because of erasure the cast does nothing at runtime, and T is inferred as RuntimeException
    // at the call sites, so checked exceptions pass through unwrapped; the value is never
    // returned, the throw keyword at call sites only satisfies the compiler.
    throw (T) thrown;
  }

  @Override public boolean equals( Object o ) {
    if ( this == o ) {
      return true;
    }
    if ( o == null || getClass() != o.getClass() ) {
      return false;
    }
    RegisteredFunction<?, ?> that = (RegisteredFunction<?, ?>) o;
    // The live function is left out, so a handle that holds its function and one rebuilt from the
    // same id, class name and configuration are equal.
    return Objects.equals( pluginId, that.pluginId ) &&
      Objects.equals( className, that.className ) &&
      Objects.equals( config, that.config );
  }

  @Override public int hashCode() {
    return Objects.hash( pluginId, className, config );
  }

  @Override public String toString() {
    return "RegisteredFunction{" + "pluginId='" + pluginId + '\'' + ", className='" + className + ", config="
      + '\'' + config + ", function=" + function + '}';
  }
}
