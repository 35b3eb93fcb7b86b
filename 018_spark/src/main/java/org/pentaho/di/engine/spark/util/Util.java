/*
 * Shared helpers for the Spark engine. They re-register step plugins under another id and build
 * live BaseStep instances from a StepMeta, using a stub Trans with one queue row set per hop. They
 * also provide lambda-backed RowHandlers and turn RxJava sources, or maps of futures, into
 * CompletableFutures; cancelling the result reaches back to the sources. The rest are Guava map
 * collectors, translation between the engine's log levels and Kettle's, and wiring of Kettle log
 * events into Spark accumulators.
 */
package org.pentaho.di.engine.spark.util;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.util.AccumulatorV2;
import org.apache.spark.util.CollectionAccumulator;
import org.pentaho.di.core.QueueRowSet;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.plugins.Plugin;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.reporting.LogLevel;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.listeners.LoggingToAccumAdapter;
import org.pentaho.di.engine.spark.impl.logger.FunctionLogger;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.RowHandler;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

  private static final Logger LOG = LoggerFactory.getLogger( Util.class );

  public static void overridePlugin( String originalType, String substituteType ) {
    PluginInterface original = PluginRegistry.getInstance().findPluginWithId( StepPluginType.class, originalType );
    PluginInterface substitute = PluginRegistry.getInstance().findPluginWithId( StepPluginType.class, substituteType );

    // When the plugin found under originalType is not already the substitute, the substitute's ids
    // become {originalType, substituteType}, so looking up either id finds it. Once that has been
    // done, original equals substitute and later calls change nothing. Only a Plugin can be
    // re-identified; a substitute of any other kind, or a missing one, throws.
    if ( original == null || !original.equals( substitute ) ) {
      if ( substitute instanceof Plugin ) {
        ( (Plugin) substitute ).setIds( new String[] { originalType, substituteType } );
      } else {
        throw new RuntimeException( "couldn't substitute " + originalType + " with " + substituteType );
      }
    }
  }

  /**
   * Inverts a {@code Map<K, CompletableFuture<V>>} to {@code CompletableFuture<Map<K,V>>}. If the resulting future
   * is cancelled, all the given futures are cancelled as well.
   *
   * @param futures a map of futures
   * @param <K> map key type
   * @param <V> map value type
   * @return map with future results
   */
  public static <K, V> CompletableFuture<ImmutableMap<K, V>> invertMap( Map<K, ? extends CompletableFuture<V>> futures ) {
    // Each future becomes a future of a one-entry stream. reduce chains them with thenCombine,
    // starting from an already-completed empty stream, so the result completes only after every
    // input does and fails if any input fails. For example, {a→f(1), b→f(2)} gives {a=1}
    // concatenated with {b=2}, which is {a=1, b=2}. An empty map completes at once with an empty
    // map.
    CompletableFuture<ImmutableMap<K, V>> future
        = futures.entrySet().stream()
        .map( entry -> entry.getValue().thenApply( t -> Stream.of( Maps.immutableEntry( entry.getKey(), t ) ) ) )
        .reduce( CompletableFuture.completedFuture( Stream.empty() ),
            ( f1, f2 ) -> f1.thenCombine( f2, Stream::concat ) )
        .thenApply( entryStream -> {
          ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
          entryStream.forEach( builder::put );
          return builder.build();
        } );
    // Only cancellation of the combined future reaches the inputs. Each input is cancelled with
    // mayInterruptIfRunning set to false.
    ifCancelled( future, () -> futures.values().forEach( f -> f.cancel( false ) ) );
    return future;
  }

  /**
   * findStep has to find stepName; a null step fails in the overload below.
   */
  public static <T extends BaseStep> T getTypedStep( TransMeta transMeta, String stepName, Class<T> stepType ) {
    return getTypedStep( transMeta.findStep( stepName ), stepType );
  }

  public static <T extends BaseStep> T getTypedStep( StepMeta stepMeta, Class<T> stepType ) {
    // Creates a fresh step, copy number 0, that uses the meta's own StepDataInterface.
    // stepType.cast throws ClassCastException if the plugin builds a step of another class.
    final TransMeta transMeta = stepMeta.getParentTransMeta();
    final StepMetaInterface smi = stepMeta.getStepMetaInterface();
    final Trans trans = getTrans( stepMeta );
    final StepDataInterface sdi = smi.getStepData();
    BaseStep step = (BaseStep) smi.getStep( stepMeta, sdi, 0, transMeta, trans );
    // Variables come from the parent transformation before the meta and data objects are attached
    // to the step.
    step.initializeVariablesFrom( transMeta );
    step.setStepMetaInterface( smi );
    step.setStepDataInterface( sdi );
    return stepType.cast( step );
  }

  /**
   * Construct {@link Trans} through which type-erased {@link StepInterface} can be retrieved.
   *
   * @param stepMeta StepMeta
   * @return a {@link Trans} through which {@link StepInterface} can be retrieved
   */
  private static Trans getTrans( StepMeta stepMeta ) {
    TransMeta transMeta = stepMeta.getParentTransMeta();
    // The stub Trans has no TransMeta, only a log channel and the row sets that the step looks up
    // through it.
    Trans trans = new Trans();
    LogChannel logChannel = new LogChannel( stepMeta );
    logChannel.setLogLevel( transMeta.getLogLevel() );
    trans.setLog( logChannel );
    trans.setLogLevel( transMeta.getLogLevel() );
    trans.rowsets = new ArrayList<>();
    trans.rowsets.addAll( createRowsets( transMeta, stepMeta ) );
    return trans;
  }

  /**
   * Create a list of {@link RowSet}s for the given step and transMeta
   *
   * @param transMeta TransMeta
   * @param stepMeta StepMeta
   * @return list of row sets
   */
  public static List<RowSet> createRowsets( final TransMeta transMeta, final StepMeta stepMeta ) {
    // Builds one QueueRowSet for each hop that starts or ends at this step, with both ends named
    // as copy 0. For hops A→B and B→C and step B, this gives two row sets: A.0→B.0 and B.0→C.0.
    return IntStream.range( 0, transMeta.nrTransHops() ).mapToObj( transMeta::getTransHop )
        .filter( hop -> stepMeta.equals( hop.getFromStep() ) || stepMeta.equals( hop.getToStep() ) ).map( hop -> {
          final RowSet rs = new QueueRowSet();
          rs.setThreadNameFromToCopy(
              hop.getFromStep().getName(), 0, hop.getToStep().getName(), 0 );
          return rs;
        } ).collect( Collectors.toList() );
  }

  /**
   * Allows instantiating {@link RowHandler} where only {@link RowHandler#getRow()} method is implemented
   *
   * @param get rows supplier
   * @return partial RowHandler implementation
   */
  public static RowHandler rowGetter( Supplier<Object[]> get ) {
    return rowHandler( get, null, null );
  }

  /**
   * Allows instantiating {@link RowHandler} where only {@link RowHandler#putRow(RowMetaInterface, Object[])} method is
   * implemented
   *
   * @param put rows consumer
   * @return partial RowHandler implementation
   */
  public static RowHandler rowPutter( Consumer<Object[]> put ) {
    return rowHandler( null, put, null );
  }

  /**
   * Row handler implementation backed by various lambdas supplying functions for
   * {@link RowHandler#getRow()}, {@link RowHandler#putRow(RowMetaInterface, Object[])} and
   * {@link RowHandler#putError(RowMetaInterface, Object[], long, String, String, String)}
   *
   * @param get     rows supplier
   * @param put     rows consumer
   * @param err     errors consumer
   * @return RowHandler
   */
  public static RowHandler rowHandler( Supplier<Object[]> get, Consumer<Object[]> put,
                                       RowErrorPutter err ) {
    return new RowHandler() {
      @Override public Object[] getRow() throws KettleException {
        // With no supplier, getRow returns null, which Kettle steps treat as the end of input.
        return Optional.ofNullable( get ).orElse( () -> null ).get();
      }

      @Override public void putRow( RowMetaInterface rowMetaInterface, Object[] objects ) throws KettleStepException {
        // With no consumer, rows are dropped. The row meta is never passed on.
        Optional.ofNullable( put ).ifPresent( f -> f.accept( objects ) );
      }

      @Override public void putError( RowMetaInterface rowMetaInterface, Object[] objects, long nrErrors,
                                      String errorDescription, String fieldName, String errorCode ) throws KettleStepException {
        // With no error consumer, error rows are dropped.
        Optional.ofNullable( err )
            .ifPresent( f -> f.putError( rowMetaInterface, objects, nrErrors, errorDescription, fieldName,
                errorCode ) );
      }

    };
  }

  /**
   * Same shape as RowHandler.putError but without the checked exception, so a lambda can implement
   * it.
   */
  @FunctionalInterface
  interface RowErrorPutter {
    void putError( RowMetaInterface rowMetaInterface, Object[] objects, long nrErrors,
                   String errorDescription, String fieldName, String errorCode );
  }


  /**
   * {@link Collector} collecting output into a Guava {@link ImmutableMap}
   *
   * @param keyFunction   key function
   * @param valueFunction value function
   * @param <T>           input
   * @param <K>           key
   * @param <V>           value
   * @return an {@link ImmutableMap}.
   */
  public static <T, K, V> Collector<T, ?, ImmutableMap<K, V>> toImmutableMap(
      Function<T, K> keyFunction, Function<T, V> valueFunction ) {
    // When parallel partial builders are combined, c2's entries go into c1. A key seen twice makes
    // the final build throw.
    return Collector.of(
        ImmutableMap.Builder<K, V>::new,
        ( b, e ) -> b.put( keyFunction.apply( e ), valueFunction.apply( e ) ),
        ( c1, c2 ) -> {
          c1.putAll( c2.build() );
          return c1;
        },
        ImmutableMap.Builder::build );
  }

  public static CompletableFuture<Void> completableFuture( CompletableSource completable ) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    // Completes with null on success and exceptionally on error. Cancelling the returned future
    // disposes the subscription.
    Disposable disposable = Completable.wrap( completable ).subscribe( () -> future.complete( null ), future::completeExceptionally );
    ifCancelled( future, disposable::dispose );
    return future;
  }

  public static <T> CompletableFuture<T> completableFuture( Single<T> single ) {
    CompletableFuture<T> future = new CompletableFuture<>();
    // Completes with the Single's value or its error. Cancelling the future disposes the
    // subscription.
    Disposable disposable = single.subscribe( future::complete, future::completeExceptionally );
    ifCancelled( future, disposable::dispose );
    return future;
  }

  public static void ifCancelled( CompletableFuture<?> future, Runnable action ) {
    // Any failure is logged at debug level. The action runs only when the failure is a
    // CancellationException; normal completion does nothing.
    future
        .whenComplete( ( s, e ) -> {
          if ( e != null ) {
            LOG.debug( e.getMessage() );
          }
          if ( e instanceof CancellationException ) {
            action.run();
          }
        } );
  }

  public static <K1, K2, V> ImmutableMap<K2, V> lookupKeys( Map<K1, V> map, Function<K1, K2> lookup ) {
    ImmutableMap.Builder<K2, V> results = ImmutableMap.builder();
    // If two source keys map to the same looked-up key, build throws.
    map.forEach( ( i, f ) -> results.put( lookup.apply( i ), f ) );
    return results.build();
  }

  /**
   * A BiMap, so inverse() gives Kettle-to-engine lookups as well. Keys and values must both be
   * unique. The engine's TRACE corresponds to Kettle's ROWLEVEL.
   */
  public static final BiMap<LogLevel, org.pentaho.di.core.logging.LogLevel> LEVEL_MAP = HashBiMap.create();

  static {
    LEVEL_MAP.put( LogLevel.BASIC, org.pentaho.di.core.logging.LogLevel.BASIC );
    LEVEL_MAP.put( LogLevel.DEBUG, org.pentaho.di.core.logging.LogLevel.DEBUG );
    LEVEL_MAP.put( LogLevel.DETAILED, org.pentaho.di.core.logging.LogLevel.DETAILED );
    LEVEL_MAP.put( LogLevel.ERROR, org.pentaho.di.core.logging.LogLevel.ERROR );
    LEVEL_MAP.put( LogLevel.MINIMAL, org.pentaho.di.core.logging.LogLevel.MINIMAL );
    LEVEL_MAP.put( LogLevel.TRACE, org.pentaho.di.core.logging.LogLevel.ROWLEVEL );
  }

  public static org.pentaho.di.core.logging.LogLevel mapKettleLogLevel( final LogLevel loggingLogLevel ) {
    // Levels absent from LEVEL_MAP fall back to BASIC.
    return LEVEL_MAP.getOrDefault( loggingLogLevel, org.pentaho.di.core.logging.LogLevel.BASIC );
  }

  public static SparkSession getSparkSession() {
    // getOrCreate reuses an active session, so the application name applies only when a new
    // session is created.
    return SparkSession
        .builder()
        .appName( "SparkDriver" )
        .getOrCreate();
  }

  /**
   * Registers a listener on the global Kettle log appender. It feeds transformation events into
   * transLogger's accumulator and this step's events into operationLogger's. It stays registered
   * until the returned adapter is passed to removeLogAccumulatores.
   */
  public static LoggingToAccumAdapter setLogAccumulators( String stepName, FunctionLogger transLogger, FunctionLogger operationLogger ) {
    LoggingToAccumAdapter loggingToAccumAdapter = new LoggingToAccumAdapter();
    KettleLogStore.getAppender().addLoggingEventListener( loggingToAccumAdapter );
    loggingToAccumAdapter.addTransLoggingAccumulator( transLogger.getAccumulator() );
    loggingToAccumAdapter.addAccumulator( stepName, operationLogger.getAccumulator() );
    return loggingToAccumAdapter;
  }

  public static void removeLogAccumulatores( LoggingToAccumAdapter loggingToAccumAdapter ) {
    KettleLogStore.getAppender().removeLoggingEventListener( loggingToAccumAdapter );
  }

  public static FunctionLogger getTransformationLogger( SparkOperation.Subscriber subscriber ) {
    return getFunctionLogger( "trans_logging", subscriber );
  }

  public static FunctionLogger getOperationLogger( SparkOperation.Subscriber subscriber ) {
    return getFunctionLogger( "op_logging", subscriber );
  }

  private static FunctionLogger getFunctionLogger( String type, SparkOperation.Subscriber subscriber ) {
    // The subscriber must hold a CollectionAccumulator under "trans_logging" or "op_logging"; an
    // accumulator of any other kind fails the cast.
    Map<String, AccumulatorV2> accumulators = subscriber.getAccumulators();
    return new FunctionLogger( (CollectionAccumulator) accumulators.get( type ) );
  }
}
