/*
 * Runs one SparkOperation of a transformation and exposes its progress as reactive streams. On the
 * first subscribe it turns the futures of the upstream dependencies into an input map and builds
 * an OperationSubscriber. It then applies the operation to that subscriber, which wires the
 * operation's output RDD futures into the downstream dependency futures and registers driver-side
 * actions. Those actions are emitted to subscribers as DriverTask items and tracked in activeTasks
 * until they finish. Status, metrics, log entries and sub-transformation creations flow through
 * subjects that the subscriber feeds and that finalize completes or fails.
 */
package org.pentaho.di.engine.spark.impl.execution;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.util.AccumulatorV2;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.api.reporting.Metrics;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.api.reporting.SubTransCreation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.impl.accumulators.LogEntryAccumulator;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.FinalOperationEvent;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.listeners.LoggingAccumSparkListener;
import org.pentaho.di.engine.spark.impl.listeners.LoggingToAccumAdapter;
import org.pentaho.di.engine.spark.impl.listeners.OperationEventListener;
import org.pentaho.di.engine.spark.impl.logger.OperationLogger;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.i18n.BaseMessages;

public class TaskObservable implements ObservableSource<DriverTask> {

  /**
   * PKG and the keys below are passed to BaseMessages.getString to build localized messages for
   * toString and for failed checks.
   */
  private static final Class<?> PKG = TaskObservable.class;
  private static final String TASK_OBSERVABLE_ID = "TaskObservable.TaskObservable";
  private static final String FUTURE_RDD_NEVER_COMPLETED = "TaskObservable.FutureRDDNeverCompleted";
  private static final String UNEXPECTED_RDD = "TaskObservable.UnexpectedRDD";
  private static final String RDD_NOT_SET = "TaskObservable.RDDNotSet";
  private static final String ERROR_RDD_NOT_SET = "TaskObservable.ErrorRDDNotSet";
  private static final String OPERATION_INITIALIZED = "TaskObservable.OperationInitialized";

  private final JavaSparkContext sparkContext;
  private final SparkOperation sparkOperation;
  /**
   * Dependencies into this operation keyed by the upstream operation, and dependencies out of it
   * keyed by the downstream operation; each dependency doubles as the future of the RDD flowing
   * along that hop.
   */
  private final ImmutableMap<SparkOperation, OperationDependency> sources;
  private final ImmutableMap<SparkOperation, OperationDependency> targets;

  /**
   * A replay subject, so a subscriber that arrives late still receives every task registered
   * earlier; its termination in finalize or updateStatus also ends getMetrics streams.
   */
  private final Subject<DriverTask> driverTasks = ReplaySubject.create();
  private final BehaviorSubject<Status> statusSubject = BehaviorSubject.create();
  /**
   * Seeded with Metrics.empty so that updateMetrics always finds a current value to fold its
   * update into.
   */
  private final BehaviorSubject<Metrics> metricsSubject = BehaviorSubject.createDefault( Metrics.empty() );
  /**
   * Log entries are replayed to late subscribers, bounded by both the configured age and the
   * configured count.
   */
  private ReplaySubject<LogEntry> loggingSubject = ReplaySubject.createWithTimeAndSize( SparkEngineContext.REPLAY_BUFFER_MAX_AGE, TimeUnit.SECONDS,
    Schedulers.trampoline(), SparkEngineContext.REPLAY_BUFFER_MAX_SIZE );

  private ReplaySubject<SubTransCreation> subTransSubject = ReplaySubject.createWithTimeAndSize(  SparkEngineContext.REPLAY_BUFFER_MAX_AGE, TimeUnit.SECONDS,
    Schedulers.trampoline(), SparkEngineContext.REPLAY_BUFFER_MAX_SIZE );

  /**
   * Guards subscribe so the operation is started at most once, however many observers subscribe.
   */
  private final AtomicBoolean started = new AtomicBoolean();
  /**
   * DriverTasks that have neither completed nor failed; tasksDone waits on them and failure paths
   * cancel them.
   */
  private final Set<DriverTask> activeTasks = Sets.newSetFromMap( Maps.newConcurrentMap() );

  // Automatically-registered accumulators and listeners
  MetricsAccumulator metricsAccumulator;
  LoggingToAccumAdapter loggingToAccumAdapter;

  /**
   * Own copy of the accumulators passed in, so the op_logging entry added by getLogging does not
   * touch the caller's map.
   */
  private Map<String, AccumulatorV2> accumulators = new HashMap<>();

  /**
   * Added to the shared Spark context by getLogging and removed at finalize, when the logging subject
   * completes.
   */
  private LoggingAccumSparkListener loggingListener;

  public static TaskObservable create( JavaSparkContext sparkContext,
                                       SparkOperation sparkOperation,
                                       Table<SparkOperation, SparkOperation, OperationDependency> dependencyTable,
                                       LoggingToAccumAdapter loggingToAccumAdapter,
                                       Map<String, AccumulatorV2<?, ?>> accumulators,
                                       MetricsAccumulator metricsAccumulator ) {
    // column(op) holds the hops whose target is this operation, keyed by source; row(op) holds the
    // hops leaving it, keyed by target.
    Map<SparkOperation, OperationDependency> sources = dependencyTable.column( sparkOperation );
    Map<SparkOperation, OperationDependency> targets = dependencyTable.row( sparkOperation );
    return new TaskObservable( sparkContext, sparkOperation, sources, targets, loggingToAccumAdapter, accumulators,
      metricsAccumulator );
  }

  private TaskObservable( final JavaSparkContext sparkContext,
                          final SparkOperation sparkOperation,
                          final Map<SparkOperation, OperationDependency> sources,
                          final Map<SparkOperation, OperationDependency> targets,
                          LoggingToAccumAdapter loggingToAccumAdapter,
                          Map<String, AccumulatorV2<?, ?>> accumulators,
                          MetricsAccumulator metricsAccumulator ) {
    this.sparkContext = sparkContext;
    this.sparkOperation = sparkOperation;
    // Copies the live table views, so later changes to the dependency table do not alter this
    // task's wiring.
    this.sources = ImmutableMap.copyOf( sources );
    this.targets = ImmutableMap.copyOf( targets );
    this.loggingToAccumAdapter = loggingToAccumAdapter;
    this.accumulators.putAll( accumulators );
    this.metricsAccumulator = metricsAccumulator;
  }


  public SparkOperation getSparkOperation() {
    return sparkOperation;
  }

  ImmutableSet<SparkOperation> getSources() {
    return sources.keySet();
  }

  ImmutableSet<SparkOperation> getTargets() {
    return targets.keySet();
  }


  public Observable<Status> getStatus() {
    // The predicate form of takeUntil still emits the final status, then completes.
    return statusSubject.takeUntil( ( Status status ) -> status.isFinal() );
  }

  /**
   * Memoized, so every getLogger call shares one OperationLogger writing into loggingSubject,
   * created on first use.
   */
  private final Supplier<OperationLogger> opLogger = Suppliers
    .memoize( () -> new OperationLogger( loggingSubject ) );

  public Observable<Metrics> getMetrics() {
    // The metrics stream ends once driverTasks terminates; a subscriber arriving after that gets
    // nothing from takeUntil, so switchIfEmpty supplies the current value instead.
    return metricsSubject
      .takeUntil( driverTasks.ignoreElements().toObservable() )
      .switchIfEmpty( Observable.fromCallable( metricsSubject::getValue ) ); // Emit last value immediately on late subscription
  }

  public Observable<LogEntry> getLogging() {
    // computeIfAbsent on the op_logging key makes repeated calls register the log accumulator and
    // its Spark listener only once; loggingListener is set only here.
    accumulators.computeIfAbsent( "op_logging", s -> {
      LogEntryAccumulator logEntryAccumulator =
        LogEntryAccumulator.getOperationLogging( sparkContext, loggingSubject, loggingToAccumAdapter,
          sparkOperation.getId() );

      loggingListener = new LoggingAccumSparkListener( logEntryAccumulator );
      sparkContext.sc().addSparkListener( loggingListener );
      return logEntryAccumulator.getAccumulator();
    });
    return loggingSubject;
  }

  public Observable<SubTransCreation> getSubTransCreation() {
    return subTransSubject;
  }

  @Override public String toString() {
    return BaseMessages.getString( PKG, TASK_OBSERVABLE_ID, sparkOperation.getId() );

  }



  @Override public void subscribe( final Observer<? super DriverTask> observer ) {
    // Only the first subscriber starts the operation; later ones just attach to the driverTasks
    // replay.
    if ( started.compareAndSet( false, true ) ) {
      statusSubject.onNext( Status.RUNNING );
      // invertMap turns the source dependencies into a future of the input map; failures of the
      // applied operation's future are reported as an OperationErrorEvent instead of propagating.
      Util.invertMap( sources )
        .thenApply( inputs -> new OperationSubscriber( inputs ) )
        .thenAccept( subscriber -> applyOperation( subscriber ).exceptionally( throwable -> {
          OperationErrorEvent.sendEvent( sparkContext, sparkOperation.getUUID(), throwable );
          return null;
        } ) );
    }
    driverTasks.subscribe( observer );
  }

  /**
   * Synchronized so that concurrent registrations never call onNext on driverTasks at the same
   * time.
   */
  private synchronized void runOnDriver( Runnable action ) {
    DriverTask task = DriverTask.create( action, sparkOperation );
    // active task tracking
    activeTasks.add( task );
    task.subscribe( new DisposableCompletableObserver() {
      @Override public void onComplete() {
        activeTasks.remove( task );
      }

      @Override public void onError( Throwable e ) {
        onComplete();
      }
    } );
    driverTasks.onNext( task );
  }


  private CompletableFuture<Void> applyOperation( OperationSubscriber subscriber ) {

    // Registered on the shared context before apply, so Spark events from jobs the operation
    // starts reach this listener.
    final OperationEventListener rddEventListener = new OperationEventListener( sparkContext, subscriber, sparkOperation, metricsAccumulator, loggingToAccumAdapter );
    sparkContext.sc().addSparkListener( rddEventListener );

    // Names each input RDD with this operation's UUID before the operation sees it.
    if ( subscriber.getInputs() != null && !subscriber.getInputs().isEmpty() ) {
      subscriber.getInputs().forEach( ( k, v ) -> v.setName( sparkOperation.getUUID() ) );
    }
    // Exceptions from apply are reported but not rethrown, so the verification chain below still
    // runs and reports any outputs left unset.
    try {
      sparkOperation.apply( subscriber );
      Util.getOperationLogger( subscriber )
        .basic( BaseMessages.getString( PKG, OPERATION_INITIALIZED, sparkOperation.getId() ) );
    } catch ( Exception e ) {
      // Report failures while applying the operation as an operation error event
      OperationErrorEvent.sendEvent( sparkContext, this.sparkOperation.getUUID(), e );
    }


    // The order matters: outputs must be wired before waiting, and target futures are checked only
    // after every driver task has finished. A failure anywhere completes the returned future
    // exceptionally, which subscribe reports.
    return Completable
      // Verify all target operations subscribed + the output RDD has been set properly
      .fromRunnable( subscriber::verifyTargetsSet )

      // Wait for all active tasks to complete
      .andThen( tasksDone() )

      // Verify all targets resolved
      .andThen( Completable.fromRunnable( this::verifyTargetsResolved ) )

      .to( Util::completableFuture );
  }

  /**
   * Waits on the tasks active right now, then checks again, because a running task can register
   * more. Example: A and B are active and A registers C; merge ends after A and B, the deferred
   * call finds C and waits again, and only an empty set completes.
   */
  private Completable tasksDone() {
    if ( activeTasks.isEmpty() ) {
      return Completable.complete();
    }
    return Completable.merge( activeTasks )
      .andThen( Completable.defer( this::tasksDone ) );
  }


  /**
   * isDone is also true for exceptionally completed futures, so this only catches targets whose
   * futures were never completed at all; checkState throws IllegalStateException listing their
   * ids.
   */
  private void verifyTargetsResolved() {
    // verify the targets were all resolved properly
    List<String> unresolved = targets.entrySet().stream()
      .filter( e -> !e.getValue().isDone() )
      .map( e -> e.getKey().getId() )
      .collect( Collectors.toList() );

    Preconditions.checkState( unresolved.isEmpty(),
      BaseMessages.getString( PKG, FUTURE_RDD_NEVER_COMPLETED, sparkOperation.getId(), unresolved ) );
  }

  /**
   * Handed to the operation's apply. It carries the resolved inputs and the expected outputs split
   * by hop type, and it tracks which outputs the operation has yet to wire.
   */
  private class OperationSubscriber implements SparkOperation.Subscriber {
    final ImmutableMap<SparkOperation, JavaRDD<Row>> inputs;
    final ImmutableSet<SparkOperation> expectedOutputs;
    final ImmutableSet<SparkOperation> expectedErrorOutputs;

    /**
     * Start equal to the expected outputs and shrink as addOutput and addErrorOutput wire each
     * target; verifyTargetsSet requires them to be empty.
     */
    final Set<SparkOperation> remainingOutput = Sets.newSetFromMap( Maps.newConcurrentMap() );
    final Set<SparkOperation> remainingErrorOutput = Sets.newSetFromMap( Maps.newConcurrentMap() );

    private OperationSubscriber( Map<SparkOperation, JavaRDD<Row>> inputs ) {
      this.inputs = ImmutableMap.copyOf( inputs );
      this.expectedOutputs = populateExpectedOutputs( "NORMAL", remainingOutput );
      this.expectedErrorOutputs = populateExpectedOutputs( "ERROR", remainingErrorOutput );
    }


    /**
     * partitioningBy always yields both keys, so get(true) is an empty list, not null, when no hop
     * has this type. Targets whose type is neither NORMAL nor ERROR fall into neither set.
     */
    private ImmutableSet<SparkOperation> populateExpectedOutputs(String hopType, Set<SparkOperation> remainingOutputSet) {
      Map<Boolean, List<OperationDependency>> targetDependencies =
        targets.values().stream().collect( Collectors.partitioningBy( dependency -> hopType.equals( dependency.getType() ) ) );

      ImmutableSet<SparkOperation> expectedOutputs = targetDependencies.get( true )
        .stream()
        .map( OperationDependency::getTo )
        .collect( Collectors.collectingAndThen( Collectors.toSet(), ImmutableSet::copyOf ) );
      remainingOutputSet.addAll( expectedOutputs );
      return expectedOutputs;
    }

    @Override
    public Set<SparkOperation> getExpectedOutputs() {
      return expectedOutputs;
    }

    @Override public Set<SparkOperation> getExpectedErrorOutputs() {
      return expectedErrorOutputs;
    }

    @Override
    public Map<SparkOperation, JavaRDD<Row>> getInputs() {
      return inputs;
    }


    /**
     * Call addOutput for each target operation with a future that resolves with the result of this Spark action.
     *
     * @param output      target operation
     * @param futureValue completable future that resolves to the RDD to stream to the given target
     */
    @Override public void addOutput(
      SparkOperation output,
      CompletableFuture<JavaRDD<Row>> futureValue ) {
      // Throws IllegalArgumentException for an operation that is not a target. An error-hop target
      // passes this check but is not in remainingOutput, so the call does nothing.
      Preconditions.checkArgument( targets.containsKey( output ),
        BaseMessages.getString( PKG, UNEXPECTED_RDD, output ) );
      // Remove from missing (could be called more than once)
      if ( remainingOutput.remove( output ) ) {

        CompletableFuture<JavaRDD<Row>> futureRdd = targets.get( output );
        // A value completes the target's future and a throwable fails it; a null RDD with no
        // throwable leaves the target pending.
        futureValue.whenComplete( ( rowJavaRDD, throwable ) -> {
          Optional.ofNullable( rowJavaRDD ).ifPresent( futureRdd::complete );
          Optional.ofNullable( throwable ).ifPresent( futureRdd::completeExceptionally );
        } );
      }
    }

    /**
     * Call addErrorOutput for each error output operation with a future that resolves with the result of this Spark action.
     *
     * @param output      target error operation
     * @param futureValue completable future that resolves to the RDD to stream to the given target
     */
    @Override public void addErrorOutput( SparkOperation output, CompletableFuture<JavaRDD<Row>> futureValue ) {
      Preconditions.checkArgument( targets.containsKey( output ), BaseMessages.getString( PKG, UNEXPECTED_RDD,
        output ) );
      // Same single-wiring rule as addOutput, applied to the error-hop targets.
      if ( remainingErrorOutput.remove( output ) ) {

        CompletableFuture<JavaRDD<Row>> futureRdd = targets.get( output );
        futureValue.whenComplete( ( rowJavaRDD, throwable ) -> {
          Optional.ofNullable( rowJavaRDD ).ifPresent( futureRdd::complete );
          Optional.ofNullable( throwable ).ifPresent( futureRdd::completeExceptionally );
        } );
      }
    }


    @Override
    public void registerDriverAction( Runnable action ) {
      // Driver actions become DriverTasks, so applyOperation waits for them before checking
      // targets.
      runOnDriver( action );
    }

    /**
     * Runs after apply has returned; throws IllegalStateException naming any normal or error
     * target the operation never wired.
     */
    private void verifyTargetsSet() {
      // Verify all target operations subscribed + the output RDD has been set properly
      Set<String> missing = remainingOutput.stream().map( SparkOperation::getId ).collect( Collectors.toSet() );
      Preconditions.checkState( missing.isEmpty(),
        BaseMessages.getString( PKG, RDD_NOT_SET, TaskObservable.this.sparkOperation.getId(), missing ) );

      Set<String> missingError = remainingErrorOutput.stream().map( SparkOperation::getId ).collect( Collectors.toSet() );
      Preconditions.checkState( missingError.isEmpty(),
        BaseMessages.getString( PKG, ERROR_RDD_NOT_SET, TaskObservable.this.sparkOperation.getId(), missingError ) );
    }

    @Override public void setOutput( CompletableFuture<JavaRDD<Row>> output ) {
      // With no downstream hop this is a terminal operation. The executor argument routes the
      // callback through registerDriverAction, so the count runs as a tracked DriverTask that
      // tasksDone waits for.
      if ( getExpectedOutputs().isEmpty() ) {
        output.thenAcceptAsync( this::collectMetrics, this::registerDriverAction );
      } else {
        // Cache rdd to avoid re-computation if has multiple targets
        CompletableFuture<JavaRDD<Row>> result = getExpectedOutputs().size() > 1
          ? output.thenApply( JavaRDD::cache )
          : output;

        getExpectedOutputs().forEach( expected -> this.addOutput( expected, result ) );
      }
    }

    @Override public void setErrorOutput( CompletableFuture<JavaRDD<Row>> output ) {
      // Same caching rule for error hops; with no error targets nothing is wired.
      CompletableFuture<JavaRDD<Row>> result = getExpectedErrorOutputs().size() > 1
          ? output.thenApply(JavaRDD::cache)
          : output;

      getExpectedErrorOutputs().forEach(expected -> this.addErrorOutput(expected, result));
    }


    /**
     * count triggers a Spark job that evaluates the whole lineage. A failure is reported as an
     * event and not rethrown, so the driver task still completes.
     */
    private void collectMetrics( final JavaRDD<Row> output ) {
      try {
        // Force evaluation of the final RDD
        output.count();
        FinalOperationEvent.sendEvent( sparkContext, sparkOperation.getUUID() );
      } catch ( Exception e ) {
        OperationErrorEvent.sendEvent( sparkContext, sparkOperation.getUUID(), e );
      }
    }

    /**
     * firstElement reads the BehaviorSubject's current value synchronously, applies the update and
     * republishes it. Once metricsSubject has completed there is no element, so the update is
     * dropped.
     */
    @Override public void updateMetrics( UnaryOperator<Metrics> update ) {
      metricsSubject
        .firstElement() // Take the current metrics value
        .map( update::apply )
        .subscribe( metricsSubject::onNext );
    }

    @Override public Map<String, AccumulatorV2> getAccumulators() {
      // Returns the shared mutable map, which may also hold the op_logging entry added by
      // getLogging.
      return accumulators;
    }

    @Override
    public OperationLogger getLogger() {
      return opLogger.get();
    }

    /**
     * Publishes a SubTransCreation pairing the context with the transformation; late subscribers
     * see it while it is within the replay buffer's age and size limits.
     */
    @Override public void initializeContext( ExecutionContext context, Transformation transformation ) {


      SubTransCreation subTransCreation = new SubTransCreation();
      subTransCreation.setContext( context );
      subTransCreation.setTransformation( transformation );

      subTransSubject.onNext( subTransCreation );
    }


    @Override
    public void updateStatus( Status status, String msgError ) {
      // FAILED cancels pending tasks and fails driverTasks with the message before the status is
      // published; other statuses are only published.
      switch ( status ) {
        case FAILED:
          activeTasks.forEach( task -> task.cancel( false ) );
          driverTasks.onError(  new Throwable( msgError ) );
          break;
      }
      statusSubject.onNext(status);

    }

    /**
     * Removes the logging listener only if getLogging installed one.
     */
    @Override public synchronized void finalize( final Throwable throwable ) {
      if ( loggingListener != null ) {
        sparkContext.sc().removeSparkListener( loggingListener );
      }
      // A null throwable means success: every subject completes normally. Otherwise FAILED is
      // emitted before statusSubject completes, pending tasks are cancelled, and driverTasks fails
      // with the throwable.
      if ( throwable == null ) {
        statusSubject.onComplete();
        metricsSubject.onComplete();
        loggingSubject.onComplete();
        subTransSubject.onComplete();
        driverTasks.onComplete();
      } else {
        statusSubject.onNext( Status.FAILED );
        metricsSubject.onComplete();
        loggingSubject.onComplete();
        subTransSubject.onComplete();
        statusSubject.onComplete();

        activeTasks.forEach( task -> task.cancel( false ) );
        driverTasks.onError( throwable );
      }
    }

    /**
     * The metrics accumulator passed in at creation.
     */
    @Override public MetricsAccumulator getMetricsAccumulator() {
      return metricsAccumulator;
    }


  }

}
