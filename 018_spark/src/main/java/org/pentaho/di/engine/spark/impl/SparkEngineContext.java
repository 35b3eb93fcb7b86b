/*
 * Runs one transformation on a shared Spark context. The execution plan is compiled lazily and
 * only once, by whichever of execute or eventStream asks first, and both then use the same plan.
 * execute submits the plan's driver tasks to the engine's executor under one Spark job group and
 * returns a future of the final metrics per operation. eventStream exposes status, log, metrics
 * and sub-transformation events as publishers. Environment values must be set before the plan is
 * built, because compilation copies them into transformation variables. The log adapter and any
 * Spark listeners are attached to process-wide objects and removed only by the execute and
 * plan-failure paths.
 */
package org.pentaho.di.engine.spark.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.observables.ConnectableObservable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.logging.DefaultLogLevel;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.ExecutionResult;
import org.pentaho.di.engine.api.events.LogEvent;
import org.pentaho.di.engine.api.events.MetricsEvent;
import org.pentaho.di.engine.api.events.PDIEvent;
import org.pentaho.di.engine.api.events.StatusEvent;
import org.pentaho.di.engine.api.events.SubTransCreationEvent;
import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.api.reporting.LogLevel;
import org.pentaho.di.engine.api.reporting.Metrics;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.api.reporting.SubTransCreation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperationResolver;
import org.pentaho.di.engine.spark.impl.accumulators.LogEntryAccumulator;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.execution.DriverTask;
import org.pentaho.di.engine.spark.impl.execution.ExecutionPlan;
import org.pentaho.di.engine.spark.impl.execution.JobGroupDriverTask;
import org.pentaho.di.engine.spark.impl.execution.TaskObservable;
import org.pentaho.di.engine.spark.impl.listeners.LoggingAccumSparkListener;
import org.pentaho.di.engine.spark.impl.listeners.LoggingToAccumAdapter;
import org.pentaho.di.engine.spark.impl.listeners.SparkTaskMetricsListener;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.reactivestreams.Publisher;

public class SparkEngineContext implements ExecutionContext {

	/**
	 * Anchor class for the BaseMessages lookups of the message keys declared below.
	 */
	private static Class<?> PKG = SparkEngineContext.class;

  /**
   * Static, so it is shared by every context; setLoggingLogLevel on any one context changes its
   * level for all of them.
   */
  private static LogChannelInterface logChannel = KettleLogStore.getLogChannelInterfaceFactory()
    .create( SparkEngineContext.class );

  /**
   * Together with the next constant, this bounds the transformation log replay buffer: late
   * subscribers receive at most 1000 entries, none older than 30 seconds.
   */
  public static final int REPLAY_BUFFER_MAX_AGE = 30;
  public static final int REPLAY_BUFFER_MAX_SIZE = 1000;
  /**
   * Name under which the transformation logging accumulator is registered with the execution plan
   * in createExecutionPlan.
   */
  public static final String TRANS_LOGGING_ACCUM = "trans_logging";
  public static final String OP_LOGGING_ACCUM = "op_logging";
  /**
   * Joins the job group description and a random UUID in jobGroupId.
   */
  public static final String SEP = "-";

  public static final String STOPPING_TRANSF_JOBGROUPID = "SparkEngineContext.StoppingJobGroupId";
  public static final String RUNNING_TRANSFORMATION = "SparkEngineContext.RunningTransformation";
  public static final String RUNNING_NXT_DRV_TASK = "SparkEngineContext.RunningNextDriverTask";
  public static final String TRANSFORMATION_FINISHED = "SparkEngineContext.TransformationFinished";
  public static final String OPERATION_NOT_FOUND = "SparkEngineContext.OperationNotFound";
  public static final String COMPILING_TRANSFORMATION = "SparkEngineContext.CompilingTransformation";

  /**
   * Config key whose value is a map of sub-transformations keyed by path, read by
   * createSubTransContext.
   */
  public static final String SUBTRANSFORMATIONS = "SubTransformations";

  private final Map<String, Object> parameters = new HashMap<>();
  /**
   * Copied into the TransMeta variables when the plan is compiled, so later changes do not reach
   * an already built plan.
   */
  private final Map<String, Object> environment = new HashMap<>();

  private final SparkEngine engine;
  private final Transformation transformation;
  private final JavaSparkContext sparkContext;
  private final SparkOperationResolver resolver;
  private final LogEntryAccumulator transLoggingAccumulator;
  private Principal actingPrincipal;
  private LogLevel loggingLogLevel;

  /**
   * Because of cache(), createExecutionPlan runs at most once, on first subscription; every later
   * caller gets the same plan or the same failure.
   */
  private Single<ExecutionPlan> executionPlanSingle;
  private ReplaySubject<LogEntry> loggingSubject;
  /**
   * Ensures the logging Spark listener is added once, however many transformation log subscribers
   * there are.
   */
  private AtomicBoolean listenerRegistered = new AtomicBoolean( false );
  private JavaRDD<Row> initialRDD;
  private JavaRDD<Row> finalRDD;

  /**
   * Returned directly by getResultFiles rather than as a copy, so callers see and can change this
   * list.
   */
  private List<String> resultFiles;

  /**
   * Passed unchanged to sub-transformation contexts, so a parent and its children record metrics
   * into the same map.
   */
  final Map<String, MetricsAccumulator> metricsAccumulators;

  /**
   * Tags every Spark job this context submits, which lets stopTransformation cancel them all with
   * one call.
   */
  private final String jobGroupId;
  private final String jobGroupDescription;

  private LoggingToAccumAdapter loggingToAccumAdapter;

  /**
   * Copy-on-write, so a streaming context can be registered while stopTransformation is iterating
   * the list.
   */
  private List<JavaStreamingContext> childStreamingContexts = new CopyOnWriteArrayList<>();

  /**
   * The listeners this context adds to the shared Spark context, which outlives it. They are removed
   * when execute cannot build the plan or when the report of its execution completes.
   */
  private final List<SparkListener> sparkListeners = new CopyOnWriteArrayList<>();

  public SparkEngineContext( SparkEngine engine, Transformation trans, JavaSparkContext sparkContext,
                             SparkOperationResolver resolver ) {
    // Starts with a new concurrent map for metrics; sub-transformation contexts use the other
    // constructor to share their parent's map.
    this( engine, trans, sparkContext, resolver, Maps.newConcurrentMap() );
  }

  public SparkEngineContext( SparkEngine engine, Transformation trans, JavaSparkContext sparkContext,
                             SparkOperationResolver resolver, Map<String, MetricsAccumulator> metricsAccumulators ) {
    this.engine = Objects.requireNonNull( engine );
    this.transformation = Objects.requireNonNull( trans );
    this.sparkContext = Objects.requireNonNull( sparkContext );
    this.resolver = Objects.requireNonNull( resolver );
    loggingToAccumAdapter = new LoggingToAccumAdapter();
    // Registered with the process-wide appender here; it is removed when execute cannot build the
    // plan or when its driver task stream completes or fails.
    KettleLogStore.getAppender().addLoggingEventListener( loggingToAccumAdapter );
    // The trampoline scheduler supplies the clock used to age entries, so no extra thread is
    // needed for the buffer.
    loggingSubject = ReplaySubject
      .createWithTimeAndSize( REPLAY_BUFFER_MAX_AGE, TimeUnit.SECONDS, Schedulers.trampoline(), REPLAY_BUFFER_MAX_SIZE );
    this.transLoggingAccumulator = LogEntryAccumulator.getTransformationLogging( sparkContext, loggingSubject, loggingToAccumAdapter );
    // Deferred: nothing is compiled until getExecutionPlan first blocks on this Single.
    this.executionPlanSingle = Single.fromCallable( this::createExecutionPlan ).cache();
    this.metricsAccumulators = metricsAccumulators;

    // With config key TransMetaName set to "sales" the group id becomes "sales-" plus a UUID;
    // without a config the transformation id is used, and if the description is null the id is the
    // UUID alone.
    this.jobGroupDescription = transformation.getConfig() != null ? (String) transformation.getConfig().get( "TransMetaName" ) : transformation.getId();
    this.jobGroupId = jobGroupDescription != null ? jobGroupDescription + SEP + UUID.randomUUID().toString() : UUID.randomUUID().toString();
    this.resultFiles = new ArrayList<>();
  }

  public Map<String, Object> getParameters() {
    // ImmutableMap.copyOf rejects null keys and values, so a null stored through setParameter
    // makes this getter throw.
    return ImmutableMap.copyOf( parameters );
  }

  public Map<String, Object> getEnvironment() {
    return ImmutableMap.copyOf( environment );
  }

  public void setParameters( Map<String, Object> parameters ) {
    // Replaces the contents but keeps the same map instance; a null argument throws from putAll
    // after the old entries are already cleared.
    this.parameters.clear();
    this.parameters.putAll( parameters );
  }

  public void setEnvironment( Map<String, Object> environment ) {
    this.environment.clear();
    this.environment.putAll( environment );
  }

  public void setParameter( String key, Object value ) {
    parameters.put( key, value );
  }

  public void setEnvironment( String key, Object value ) {
    environment.put( key, value );
  }

  /**
   * Also sets the process-wide default Kettle log level, so it affects every context. The stored
   * level decides whether execute adds the task metrics listener.
   */
  public void setLoggingLogLevel( LogLevel logLevel ) {
    DefaultLogLevel.setLogLevel( Util.mapKettleLogLevel( logLevel ) );
    SparkEngineContext.logChannel.setLogLevel( DefaultLogLevel.getLogLevel() );
    this.loggingLogLevel = logLevel;
  }

  public LogLevel getLoggingLogLevel() {
    return loggingLogLevel;
  }

  public void stopTransformation() {
    logChannel.logDetailed( BaseMessages.getString( PKG, STOPPING_TRANSF_JOBGROUPID, jobGroupId ) );
    // Cancels all Spark jobs tagged with this context's group id, including tasks already
    // submitted by execute.
    sparkContext.cancelJobGroup( jobGroupId );
    childStreamingContexts.forEach( stream -> {
      logChannel.logDebug( "Stopping streaming context." );
      // The arguments leave the shared Spark context running and stop the stream gracefully,
      // letting received data finish processing.
      stream.stop( false, true );
    } );
  }

  public void registerStreamingContext( JavaStreamingContext streamingContext ) {
    childStreamingContexts.add( streamingContext );
  }

  public Transformation getTransformation() {
    return transformation;
  }

  public CompletableFuture<ExecutionResult> execute() {

    logChannel.logDebug( BaseMessages.getString( PKG, RUNNING_TRANSFORMATION ) );

    // Per-task Spark metrics are collected only at DEBUG or TRACE, to keep listener overhead off
    // normal runs.
    if ( loggingLogLevel == LogLevel.DEBUG || loggingLogLevel == LogLevel.TRACE ) {
      addSparkListener( new SparkTaskMetricsListener( transLoggingAccumulator.getAccumulator() ) );
    }


    ExecutionPlan executionPlan;
    try {
      // Compilation failures surface here; the adapter and listeners are detached before
      // rethrowing, since the subscription that would otherwise remove them is never made.
      executionPlan = getExecutionPlan();
    } catch ( RuntimeException e ) {
      KettleLogStore.getAppender().removeLoggingEventListener( loggingToAccumAdapter );
      removeSparkListeners();
      throw e;
    }

    ImmutableMap.Builder<Operation, CompletableFuture<Metrics>> reportBuilder = ImmutableMap.builder();
    for ( TaskObservable taskObservable : executionPlan.getMaterializedOperations().values() ) {
      taskObservable.getSparkOperation().getLogicalOperation().ifPresent( operation -> {
        // lastOrError yields only the final metrics value, and fails the future if the operation
        // emitted no metrics at all.
        CompletableFuture<Metrics> future = taskObservable.getMetrics().lastOrError().to( Util::completableFuture );
        reportBuilder.put( operation, future );
      } );
    }
    // Turns the map of per-operation futures into one future of the whole map, so the report
    // finishes only when every operation has reported.
    CompletableFuture<ImmutableMap<Operation, Metrics>> report = Util.invertMap( reportBuilder.build() );
    ConnectableObservable<DriverTask> driverTasks = executionPlan.getDriverTasks();
    // Subscribing before connect is required: the observable is connectable, so tasks emitted
    // before a subscriber exists would otherwise be lost.
    driverTasks.subscribe( new DisposableObserver<DriverTask>() {
      @Override public void onNext( DriverTask driverTask ) {
        // Each task runs on the engine's executor wrapped with this context's job group, so
        // cancelJobGroup reaches it.
        engine.getExecutorService()
          .execute( JobGroupDriverTask.create( sparkContext, jobGroupId, jobGroupDescription, false, driverTask ) );
        if ( logChannel.isDebug() ) {
          logChannel.logDebug( BaseMessages
                  .getString( PKG, SparkEngineContext.RUNNING_NXT_DRV_TASK, driverTask.getSparkOperation().getId() ) );
        }
      }

      @Override public void onError( Throwable e ) {
        KettleLogStore.getAppender().removeLoggingEventListener( loggingToAccumAdapter );
        // Failing the report also triggers the whenComplete below, so the Spark listeners are
        // removed on this path too.
        report.completeExceptionally( e );
      }

      @Override public void onComplete() {
        if ( logChannel.isDebug() ) {
          logChannel .logDebug( BaseMessages.getString( PKG, TRANSFORMATION_FINISHED ) );
      	}
        KettleLogStore.getAppender().removeLoggingEventListener( loggingToAccumAdapter );
      }
    } );
    // Starts emission of driver tasks to the observer subscribed above.
    driverTasks.connect();

    // Listeners are removed once the report completes, whether it succeeds or fails, and only then
    // is the result wrapped.
    return report.whenComplete( ( result, error ) -> removeSparkListeners() ).thenApply( SparkEngine.Result::new );
  }

  private void addSparkListener( SparkListener listener ) {
    // Tracked locally so removeSparkListeners can detach exactly the listeners this context added
    // to the shared context.
    sparkListeners.add( listener );
    sparkContext.sc().addSparkListener( listener );
  }

  /**
   * The transformation log is flushed last, as the removed listeners would have done on a later event.
   */
  private void removeSparkListeners() {
    // Iterating a copy-on-write list walks a snapshot, so removing entries inside forEach is
    // allowed.
    sparkListeners.forEach( listener -> {
      sparkListeners.remove( listener );
      sparkContext.sc().removeSparkListener( listener );
    } );
    transLoggingAccumulator.updateLogs();
  }

  private SparkOperation compile( Operation operation, StepMeta stepMeta ) {
    Objects.requireNonNull( operation );
    Objects.requireNonNull( stepMeta );
    try {
      // The step meta comes from a name lookup in createExecutionPlan and is null when no step has
      // the operation's id as its name, which fails the requireNonNull above.
      return resolver.resolve( operation, transformation, stepMeta, sparkContext, this );
    } catch ( KettlePluginException e ) {
      // Wrapped unchecked so the failure can leave the compile lambda and reach callers through
      // the cached plan Single.
      throw new IllegalStateException( e );
    }
  }

  public Principal getActingPrincipal() {
    return actingPrincipal;
  }

  public void setActingPrincipal( Principal actingPrincipal ) {
    this.actingPrincipal = actingPrincipal;
  }

  @Override public <S extends LogicalModelElement, D extends Serializable> Publisher<PDIEvent<S, D>> eventStream(
    S source, Class<D> type ) {

    // Blocks until the plan is built; the first call from any method pays for compilation.
    ExecutionPlan executionPlan = getExecutionPlan();

    // Transformation listeners
    if ( source instanceof Transformation ) {
      if ( Status.class == type ) {
        return (Publisher) executionPlan.getStatus()
          .map( status -> new StatusEvent( transformation, status ) )
          .toFlowable( BackpressureStrategy.BUFFER );
      } else if ( type == LogEntry.class ) {
        if ( loggingSubject == null ) {
          loggingSubject = ReplaySubject
            .createWithTimeAndSize( REPLAY_BUFFER_MAX_AGE, TimeUnit.SECONDS, Schedulers.trampoline(), REPLAY_BUFFER_MAX_SIZE );
        }
        // getAndSet makes the check and the flag update one atomic step, so concurrent log
        // subscribers add only one listener.
        if ( !listenerRegistered.getAndSet( true ) ) {
          addSparkListener( new LoggingAccumSparkListener( transLoggingAccumulator ) );
        }
        return (Publisher) loggingSubject
          .map( logEntry -> new LogEvent( (Transformation) source, logEntry ) )
          .toFlowable( BackpressureStrategy.BUFFER );
      }
    }

    if ( source instanceof Operation ) {
      // Operations are looked up by id in the plan; a source with no task or no logical operation
      // yields an error publisher rather than an exception.
      TaskObservable taskObservable = executionPlan.getMaterializedOperations().get( source.getId() );

      Optional<Operation> operation = Optional.ofNullable( taskObservable )
        .map( TaskObservable::getSparkOperation )
        .flatMap( SparkOperation::getLogicalOperation );

      if ( !operation.isPresent() ) {
      	String message = BaseMessages.getString( PKG, OPERATION_NOT_FOUND, source.getId() );
        return Flowable.error( new IllegalArgumentException( message ) );
      }

      if ( type == Status.class ) {
        return (Publisher) taskObservable.getStatus()
          .map( status -> new StatusEvent( operation.get(), status ) )
          .toFlowable( BackpressureStrategy.BUFFER );
      } else if ( type == Metrics.class ) {
        return (Publisher) taskObservable.getMetrics()
          .map( metrics -> new MetricsEvent( operation.get(), metrics ) )
          .toFlowable( BackpressureStrategy.LATEST );
      } else if ( type == LogEntry.class ) {
        return (Publisher) taskObservable.getLogging()
          .map( logEntry -> new LogEvent( operation.get(), logEntry ) )
          .toFlowable( BackpressureStrategy.BUFFER );
      } else if ( type == SubTransCreation.class ) {
      	return (Publisher) taskObservable.getSubTransCreation()
						.map( subTransCreation -> new SubTransCreationEvent( operation.get(), subTransCreation ) )
          .toFlowable( BackpressureStrategy.BUFFER );
      }
    }
    // Any other pairing of source type and event type yields a stream that completes at once with
    // no events.
    return Flowable.empty();
  }

  public Collection<LogicalModelElement> getReportingSources() {
    // The transformation comes first, followed by its operations in the order the transformation
    // returns them.
    return ImmutableList.<LogicalModelElement>builder()
      .add( transformation )
      .addAll( transformation.getOperations() )
      .build();
  }

  private ExecutionPlan getExecutionPlan() {
    // blockingGet rethrows a compile failure to every caller, since the cached Single replays the
    // error.
    return executionPlanSingle.blockingGet();
  }

  private ExecutionPlan createExecutionPlan() {
    logChannel.logDebug( BaseMessages.getString( PKG, COMPILING_TRANSFORMATION ) );
    TransMeta transMeta = MetaHelper.getTransMeta( transformation );
    // Values go through String.valueOf, so a null environment value becomes the text "null" as a
    // variable.
    Maps.transformValues( environment, String::valueOf ).forEach( transMeta::setVariable );

    // Steps are keyed by name so that compile can match each operation by its id.
    ImmutableMap<String, StepMeta> stepMetas =
      transMeta.getSteps()
        .stream().collect( Util.toImmutableMap( StepMeta::getName, stepMeta -> stepMeta ) );

    return new ExecutionPlan.Builder( sparkContext )
      .add( transformation.getOperations(),
        operation -> compile( operation, stepMetas.get( operation.getId() ) ) )
      .addKettleLogListener( loggingToAccumAdapter )
      .addAccumulator( TRANS_LOGGING_ACCUM, transLoggingAccumulator.getAccumulator() )
      .metricAccumulators( metricsAccumulators )
      .build( sparkContext );
  }

  public SparkEngine getEngine() {
    return engine;
  }

  SparkOperationResolver getResolver() {
    return resolver;
  }

  public Optional<JavaRDD<Row>> getInitialRdd() {
    return Optional.ofNullable( initialRDD );
  }

  public void setInitialRdd( JavaRDD<Row> initialRDD ) {
    this.initialRDD = initialRDD;
  }

  public void setFinalRdd( JavaRDD<Row> finalRDD ) {
    this.finalRDD = finalRDD;
  }

  public Optional<JavaRDD<Row>> getFinalRdd() {
    return Optional.ofNullable( finalRDD );
  }

  public void addResultFile( String resultFile ) {
    resultFiles.add( resultFile );
  }

  public List<String> getResultFiles() {
    return resultFiles;
  }

  @Override public SparkEngineContext createSubTransContext( String subTransPath ) {
		// Requires the SUBTRANSFORMATIONS config entry to be present, because Optional.get throws
		// otherwise; a path missing from the map gives a null transformation, which the
		// constructor rejects.
		final Map<String, Transformation> subTransformations = ( HashMap<String, Transformation> ) transformation.getConfig( SUBTRANSFORMATIONS ).get();
		final Transformation subtrans = subTransformations.get( subTransPath );

		// Shares the engine, Spark context, resolver and metrics map with the parent, but gets its
		// own job group, logging accumulator and plan.
		final SparkEngineContext subTransContext = new SparkEngineContext( this.engine, subtrans, this.sparkContext, this.resolver, this.metricsAccumulators );
		subTransContext.setLoggingLogLevel( this.loggingLogLevel );

		// Log level and environment are copied to the child; parameters are not.
		subTransContext.setEnvironment( this.getEnvironment() );

		return subTransContext;
	}

  public LoggingToAccumAdapter getLoggingToAccumAdapter() {
    return loggingToAccumAdapter;
  }

}
