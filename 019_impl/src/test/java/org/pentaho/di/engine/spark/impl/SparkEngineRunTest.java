/*
 * Runs whole transformations on the shared Spark engine from SparkTestEngine and checks the files
 * they write, the final data report, and the status and log events. Subscriptions are made on the
 * prepared context before execute, and the callbacks fill concurrent collections that the test
 * inspects after the run's future completes. Listener counts on the Spark listener bus are taken
 * before and after a run to show that a run leaves no listeners behind. One test drives
 * OperationEventListener directly, using dynamic proxies in place of an operation and its
 * subscriber.
 */
package org.pentaho.di.engine.spark.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.reactivex.subjects.ReplaySubject;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.api.reporting.LogLevel;
import org.pentaho.di.engine.api.reporting.Metrics;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.listeners.LoggingToAccumAdapter;
import org.pentaho.di.engine.spark.impl.listeners.OperationEventListener;
import org.pentaho.di.engine.spark.impl.logger.OperationLogger;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.ael.adapters.TransMetaConverter;

/**
 * The engine plug-in "spark" as the program loads it, running a .ktr (text file input, sort rows,
 * text file output) on Spark in local mode.
 */
@Timeout( 180 )
class SparkEngineRunTest {

  private static Engine engine;

  @BeforeAll static void start() throws Exception {
    // Spark starts once per JVM, so every test in the class uses this one engine.
    engine = SparkTestEngine.get();
  }

  @Test void runsTextInputSortTextOutput( @TempDir Path dir ) throws Exception {
    // Two rows carry quirks: "ann " has a trailing space and dora's age is quoted. The expected
    // output below shows both cleaned up.
    Files.write( dir.resolve( "people.csv" ), Arrays.asList( "name;age;born", "carl;41;1983-02-01",
      "ann ;25;1999-12-31", "Bob;30;1994-06-15", "dora;\"7\";2017-01-09" ), StandardCharsets.UTF_8 );
    assertEquals( "spark", engine.getId() );
    // Counted before the run so the later equality shows the run removed every listener it added.
    long listeners = engineListeners();
    Transformation trans = TransMetaConverter.convert(
      new TransMeta( getClass().getResource( "/sort-people.ktr" ).toString() ) );
    ExecutionContext context = engine.prepare( trans );
    // The .ktr resolves its file paths from DATA_DIR, so each test reads and writes only in its
    // own temporary folder.
    context.setEnvironment( Collections.singletonMap( "DATA_DIR", dir.toString() ) );

    List<Status> transStatus = new CopyOnWriteArrayList<>();
    Map<String, List<Status>> opStatus = new ConcurrentHashMap<>();
    // Completes on the first final status; later completions of the future do nothing.
    CompletableFuture<Void> transEnded = new CompletableFuture<>();
    context.subscribe( trans, Status.class, status -> {
      transStatus.add( status );
      if ( status.isFinal() ) {
        transEnded.complete( null );
      }
    } );
    context.subscribeAll( Operation.class, Status.class,
      ( op, status ) -> opStatus.computeIfAbsent( op.getId(), id -> new CopyOnWriteArrayList<>() ).add( status ) );
    List<LogEntry> errors = new CopyOnWriteArrayList<>();
    List<String> opLog = new CopyOnWriteArrayList<>();
    context.subscribeAll( Operation.class, LogEntry.class, ( op, entry ) -> {
      opLog.add( op.getId() + ": " + entry.getMessage() );
      if ( entry.getLogLogLevel() == LogLevel.ERROR ) {
        errors.add( entry );
      }
    } );
    List<String> transLog = new CopyOnWriteArrayList<>();
    context.subscribe( trans, LogEntry.class, entry -> transLog.add( entry.getMessage() ) );
    // DEBUG is what makes the engine log the per-task metrics table checked at the end.
    context.setLoggingLogLevel( LogLevel.DEBUG );

    Map<String, Metrics> report = new TreeMap<>();
    try {
      // A failed run surfaces here as an ExecutionException, and a run longer than 120 seconds as
      // a TimeoutException; either one fails the test.
      context.execute().get( 120, TimeUnit.SECONDS ).getDataEventReport()
        .forEach( ( op, metrics ) -> report.put( op.getId(), metrics ) );
    } finally {
      // the level is process-wide
      context.setLoggingLogLevel( LogLevel.BASIC );
    }

    // The order ann, Bob, carl, dora is not plain character order, where "Bob" would come first
    // because 'B' sorts before 'a'.
    assertEquals( Arrays.asList( "name;age;born", "ann;25;1999-12-31", "Bob;30;1994-06-15", "carl;41;1983-02-01",
      "dora;7;2017-01-09" ), Files.readAllLines( dir.resolve( "sorted.csv" ) ) );
    // the transformation's final status may come just after the report
    transEnded.get( 30, TimeUnit.SECONDS );
    // the execution's listeners (task metrics at DEBUG, log subscribers, operations) left the shared Spark context
    assertEquals( listeners, engineListeners() );
    // Exactly two transformation statuses, with nothing between RUNNING and FINISHED.
    assertEquals( Arrays.asList( Status.RUNNING, Status.FINISHED ), transStatus );
    for ( String op : Arrays.asList( "read people", "sort by name", "write people" ) ) {
      // an operation may report RUNNING again as each of its Spark stages completes
      List<Status> statuses = opStatus.get( op );
      assertEquals( Arrays.asList( Status.RUNNING, Status.FINISHED ),
        Arrays.asList( statuses.get( 0 ), statuses.get( statuses.size() - 1 ) ), op );
      // With first RUNNING and last FINISHED, two distinct values means every status in between is
      // one of those two. For example, [RUNNING, RUNNING, FINISHED] passes, but any third status
      // fails.
      assertEquals( 2, statuses.stream().distinct().count(), op + statuses );
    }
    // One entry per operation: read, sort and write.
    assertEquals( 3, report.size(), report.toString() );
    // Four data rows enter and leave the writer; the header line of the input is not counted as a
    // row.
    assertEquals( 4, report.get( "write people" ).getIn(), report.toString() );
    assertEquals( 4, report.get( "write people" ).getOut(), report.toString() );
    assertTrue( report.values().stream().allMatch( m -> m.getDropped() == 0 ), report.toString() );
    // a successful operation logs no error
    assertEquals( Collections.emptyList(), errors );
    // the operations' log texts come from the messages of their packages, none as !key!
    assertTrue( opLog.contains( "write people: Operation write people initialized" ), opLog.toString() );
    assertTrue( opLog.stream().anyMatch( m -> m.contains( ": Finished processing (read=" ) ), opLog.toString() );
    // The pattern matches a message with a key wrapped in exclamation marks anywhere in it, such
    // as "!Some.Key!", across line breaks because of (?s).
    assertTrue( opLog.stream().noneMatch( m -> m.matches( "(?s).*![\\w.]+!.*" ) ), opLog.toString() );
    // at DEBUG the per-task metrics table goes to the transformation log, its header from the messages
    assertTrue( transLog.stream().anyMatch( m -> m != null && m.startsWith( "Task ID | Stage ID | Job IDs" ) ),
      transLog.toString() );
  }

  @Test void runsStepWithoutSparkOperationAsHostStep( @TempDir Path dir ) throws Exception {
    Transformation trans = TransMetaConverter.convert(
      new TransMeta( getClass().getResource( "/grid-to-file.ktr" ).toString() ) );
    ExecutionContext context = engine.prepare( trans );
    context.setEnvironment( Collections.singletonMap( "DATA_DIR", dir.toString() ) );
    Map<String, Metrics> report = new TreeMap<>();
    context.execute().get( 120, TimeUnit.SECONDS ).getDataEventReport()
      .forEach( ( op, metrics ) -> report.put( op.getId(), metrics ) );
    // The grid step runs as a host step, not a Spark operation, yet its two rows must reach the
    // file in exactly this order and appear in the report.
    assertEquals( Arrays.asList( "b|2", "a|1" ), Files.readAllLines( dir.resolve( "grid.txt" ) ) );
    assertEquals( 2, report.get( "grid" ).getOut(), report.toString() );
  }

  /** Every listener gets every error event: only the operation's own error ends it, with that error. */
  @Test void operationListenerEndsOnlyOnItsOwnError() {
    List<String> finalized = new CopyOnWriteArrayList<>();
    // Answers by method name: finalize records its first argument as text, getExpectedOutputs
    // returns an empty set, getLogger returns a logger over a fresh ReplaySubject, and every other
    // call returns null.
    SparkOperation.Subscriber subscriber = proxy( SparkOperation.Subscriber.class, ( method, args ) -> {
      if ( method.equals( "finalize" ) ) {
        finalized.add( String.valueOf( args[ 0 ] ) );
      }
      return method.equals( "getExpectedOutputs" ) ? Collections.emptySet()
        : method.equals( "getLogger" ) ? new OperationLogger( ReplaySubject.create() ) : null;
    } );
    // The SparkOperation proxy answers "op" to every call, so this listener belongs to the
    // operation whose id is "op".
    OperationEventListener listener = new OperationEventListener( JavaSparkContext.fromSparkContext(
      SparkContext.getOrCreate() ), subscriber, proxy( SparkOperation.class, ( method, args ) -> "op" ),
      MetricsAccumulator.empty(), new LoggingToAccumAdapter() );
    // An error event for another operation's id must leave the listener running.
    listener.onOtherEvent( new OperationErrorEvent( "other op", new IllegalStateException( "other failed" ) ) );
    assertEquals( Collections.emptyList(), finalized );
    listener.onOtherEvent( new OperationErrorEvent( "op", new IllegalStateException( "op failed" ) ) );
    // String.valueOf renders the throwable as its class name and message, which shows the listener
    // passed on the matching event's own error.
    assertEquals( Collections.singletonList( "java.lang.IllegalStateException: op failed" ), finalized );
  }

  private static long engineListeners() {
    // Only listeners whose classes are in org.pentaho packages are counted, so listeners Spark
    // registers for itself do not affect the comparison.
    return SparkContext.getOrCreate().listenerBus().listeners().stream()
      .filter( listener -> listener.getClass().getName().startsWith( "org.pentaho." ) ).count();
  }

  @SuppressWarnings( "unchecked" )
  private static <T> T proxy( Class<T> type, BiFunction<String, Object[], Object> answer ) {
    // Proxy passes null as args for a method without parameters, so an answer must check args
    // before indexing into it.
    return (T) Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type },
      ( proxy, method, args ) -> answer.apply( method.getName(), args ) );
  }
}
