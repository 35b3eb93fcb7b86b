package org.pentaho.di.engine.spark.impl.execution;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import io.reactivex.Observable;
import io.reactivex.observables.ConnectableObservable;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.util.AccumulatorV2;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.engine.api.model.Hop;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.listeners.LoggingToAccumAdapter;
import org.pentaho.di.i18n.BaseMessages;

/**
 * An immutable plan holding one TaskObservable per operation id, the dependency table they share,
 * and a published merge of their driver tasks.
 */
public class ExecutionPlan {

  private final ImmutableMap<String, TaskObservable> sparkOperations;

  private final ImmutableTable<SparkOperation, SparkOperation, OperationDependency> dependencyTable;


  /**
   * publish() makes this connectable: nothing is subscribed upstream until connect() is called, so
   * subscribers must attach before that to see every task.
   */
  private final ConnectableObservable<DriverTask> driverTasks;

  public static class Builder {

    private static Class<?> PKG = ExecutionPlan.class;
    private static LogChannelInterface logChannel =
      KettleLogStore.getLogChannelInterfaceFactory().create( ExecutionPlan.class );

    private static final String DUPLICATED_SPARK_OPERATION = "ExecutionPlan.DuplicatedSparkOperation";

    private static final String CREATING_RUN_PLAN = "ExecutionPlan.CreatingRunPlan";

    private static final String OPERATIONS_REFERENCED_BUT_NOT_DEFINED =
      "ExecutionPlan.OperationsReferencedButNotDefined";

    private JavaSparkContext sparkContext;

    /**
     * Map of all the SparkOperations
     */
    private final Map<String, SparkOperation> sparkOperations = Maps.newHashMap();

    /**
     * This is the Graph representation
     * This is a Table of rows mapping with columns maping to the value. The value in the cell represents the relation
     * between Row -> Column
     */
    private final Table<String, String, String> depGraph = HashBasedTable.<String, String, String>create();


    private LoggingToAccumAdapter loggingToAccumAdapter;

    /**
     * These are shared by every TaskObservable and keyed by operation id; adding an existing key
     * replaces its value.
     */
    private final Map<String, AccumulatorV2<?, ?>> accumulators = Maps.newHashMap();

    /**
     * Must be set before build. build adds entries to this map for ids it lacks, so the caller's
     * map is changed.
     */
    private Map<String, MetricsAccumulator> metricAccumulators;

    public Builder( final JavaSparkContext javaSparkContext ) {
      this.sparkContext = javaSparkContext;
    }
    /**
     * Will compile and add all operations into the execplan
     * @param operations the operations to add
     * @param compiler the function compiling an Operation into a SparkOperation
     * @return this builder
     */
    public Builder add( Collection<? extends Operation> operations,
                        Function<? super Operation, ? extends SparkOperation> compiler ) {
      operations.forEach( op -> add( op, compiler ) );
      return this;
    }

    /**
     * Will compile the operation and add it and all of it's links into the plan
     * @param operation the operation to add
     * @param compiler the function compiling an Operation into a SparkOperation
     * @return this builder
     */
    public Builder add( Operation operation,
                        Function<? super Operation, ? extends SparkOperation> compiler ) {
      // The operation is added before its hops. A hop may name an operation that is not added yet;
      // that is only checked in build.
      add( compiler.apply( operation ) );
      // Both incoming and outgoing hops are recorded. A hop seen from both of its ends is stored
      // under the same from/to pair, so the later type replaces the earlier one.
      Stream.of( operation.getHopsIn(), operation.getHopsOut() )
        .flatMap( Collection::stream )
        .forEach( this::addDependency );
      return this;
    }

    /**
     * Adds a spark operation to be executed can also be used to add a
     * previous materialized operation
     *
     * @param sparkOperation the spark operation to add to the run plan
     * @return this builder
     */
    public Builder add( SparkOperation sparkOperation ) {
      String id = Objects.requireNonNull( sparkOperation.getId() );
      // A duplicate id throws IllegalStateException, with the id filled into the message template.
      Preconditions.checkState( !sparkOperations.containsKey( id ),
        BaseMessages.getString( PKG, DUPLICATED_SPARK_OPERATION ), id );
      sparkOperations.put( id, sparkOperation );
      return this;
    }

    /**
     * Adds a dependency to the graph model
     *
     * @param from - the id of the "from" step
     * @param to   - the id of the "to" step
     * @param type - the type of the hop
     * @return this Builder
     */
    public Builder addDependency( String from, String to, String type ) {
      // The table keeps one type per from/to pair; adding the same pair again replaces its type.
      this.depGraph.put( from, to, type );
      return this;
    }

    /**
     * Adds a dependency to the graph model
     *
     * @param hop - the Hop modelling the dependency (contains from, to and type)
     * @return this Builder
     */
    public Builder addDependency( Hop hop ) {
      return addDependency( hop.getFrom().getId(), hop.getTo().getId(), hop.getType() );
    }


    public Builder addKettleLogListener( LoggingToAccumAdapter loggingToAccumAdapter ) {
      this.loggingToAccumAdapter = loggingToAccumAdapter;
      return this;
    }

    /**
     * Adds a key value representing the accumulator to be tied to a specific operationID
     *
     * @param key,         the operation operationID
     * @param accumulator, the accumulator
     * @return Builder
     */
    public Builder addAccumulator( String key, AccumulatorV2<?, ?> accumulator ) {
      this.accumulators.put( key, accumulator );
      return this;
    }

    /**
     * Sets the map of metricsAccumulators
     *
     * @param metricAccumulators the metrics accumulators by operation id
     * @return this builder
     */
    public Builder metricAccumulators( Map<String, MetricsAccumulator> metricAccumulators ) {
      this.metricAccumulators = metricAccumulators;
      return this;
    }

    /**
     * Builds the SparkExecutionPlan
     *
     * @return the SparkExecutionPlan
     */
    public ExecutionPlan build( final JavaSparkContext sparkContext ) {
      // The context passed in here, not the one given to the constructor, is used for the task
      // observables and for new metrics accumulators.
      logChannel.logDebug( BaseMessages.getString( PKG, CREATING_RUN_PLAN ) );

      // Every id on either end of a dependency must be an added operation, or the check below
      // throws and lists them. Operations with no dependencies are allowed.
      Set<String> undefined = Stream.of( depGraph.columnKeySet(), depGraph.rowKeySet() )
        .flatMap( Collection::stream )
        .filter( k -> !sparkOperations.containsKey( k ) )
        .collect( Collectors.toSet() );

      Preconditions.checkState( undefined.isEmpty(),
        BaseMessages.getString( PKG, OPERATIONS_REFERENCED_BUT_NOT_DEFINED ), undefined );

      // Each cell becomes one OperationDependency keyed by the resolved SparkOperations. The
      // combiner is only used if the stream runs in parallel.
      ImmutableTable<SparkOperation, SparkOperation, OperationDependency> dependencyTable =
        depGraph.cellSet().stream().map( cell -> {
          SparkOperation from = sparkOperations.get( cell.getRowKey() );
          SparkOperation to = sparkOperations.get( cell.getColumnKey() );
          OperationDependency operationDependency = new OperationDependency( from, to, cell.getValue() );
          return ImmutableTable.of( from, to, operationDependency );
        } ).collect( ImmutableTable::<SparkOperation, SparkOperation, OperationDependency>builder,
          ImmutableTable.Builder::putAll, ( l, r ) -> l.putAll( r.build() ) ).build();

      // Every TaskObservable gets the same dependency table. Producer and consumer therefore share
      // one OperationDependency future per edge.
      Map<String, TaskObservable> taskObservables = sparkOperations
        .keySet().stream().collect( Collectors.toMap(
          id -> id,
          id -> TaskObservable.create( sparkContext,
            sparkOperations.get( id ),
            dependencyTable,
            loggingToAccumAdapter,
            accumulators, getMetricAccumulator( sparkContext, id ) ) ) );

      return new ExecutionPlan( taskObservables, dependencyTable );
    }

    private MetricsAccumulator getMetricAccumulator( final JavaSparkContext sparkContext, final String id ) {
      // An operation without a supplied metrics accumulator gets a new one, stored back into the
      // map so later lookups return the same instance.
      if ( !metricAccumulators.containsKey( id ) ) {
        metricAccumulators.put( id, new MetricsAccumulator( sparkContext, id ) );
      }
      return metricAccumulators.get( id );
    }
  }

  ExecutionPlan( Map<String, TaskObservable> sparkOperations,
                 ImmutableTable<SparkOperation, SparkOperation, OperationDependency> dependencyTable ) {
    this.sparkOperations = ImmutableMap.copyOf( sparkOperations );
    this.dependencyTable = ImmutableTable.copyOf( dependencyTable );
    // Once connected, the merge subscribes to every TaskObservable at the same time.
    this.driverTasks = Observable.merge( sparkOperations.values() ).publish();
  }

  /**
   * Returns a map of materialized Operation and their associated SparkOperation when they exist
   *
   * @return a map of id -> SparkOperation
   */
  public ImmutableMap<String, TaskObservable> getMaterializedOperations() {
    return this.sparkOperations;
  }

  /**
   * Return the Dependency graph for this execution plan
   * It's represented as a nodes[SparkOperation], SparkOperation[nodes] table of OperationDependency[edges]
   *
   * @return the dependency Table of the given execution plan
   */
  public ImmutableTable<SparkOperation, SparkOperation, OperationDependency> getDependencyTable() {
    return this.dependencyTable;
  }

  /**
   * Start-able Connectable Observers of Driver Tasks
   *
   * @return the driver tasks for that execution plan.
   */
  public ConnectableObservable<DriverTask> getDriverTasks() {
    return driverTasks;
  }

  public Observable<Status> getStatus() {
    // materialize turns completion and error into items. Any task item maps to RUNNING, and
    // distinctUntilChanged lets it through only once. takeUntil ends the stream after FINISHED or
    // FAILED. For two tasks that then complete, the output is RUNNING, FINISHED; a plan with no
    // operations emits only FINISHED.
    return driverTasks
      .materialize()
      .map( notification -> {
        if ( notification.isOnComplete() ) {
          return Status.FINISHED;
        } else if ( notification.isOnError() ) {
          return Status.FAILED;
        } else {
          return Status.RUNNING;
        }
      } )
      .distinctUntilChanged()
      .takeUntil( Status::isFinal );
  }
}
