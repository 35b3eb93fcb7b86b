/*
 * Wraps one streaming transformation run on the Spark test engine for the consumer tests. start
 * converts the .ktr from the classpath, subscribes to the statuses and error-level log entries of
 * its first operation, and executes without waiting. Tests then poll an output file with awaitLine
 * or the error list with awaitErrors. close stops the run once and waits up to 30 s for its
 * result.
 */
package org.pentaho.di.engine.spark.impl.ops;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.api.ExecutionResult;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.api.reporting.LogLevel;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.impl.SparkTestEngine;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.ael.adapters.TransMetaConverter;

/** A streaming .ktr running on the Spark engine until stopped, with the status and errors of its consumer step. */
final class StreamingRun implements AutoCloseable {

  /**
   * Lets a test pass a lambda that throws checked exceptions, such as an MQTT publish.
   */
  interface Action {
    void run() throws Exception;
  }

  final List<Status> statuses = new CopyOnWriteArrayList<>();
  /**
   * Holds only entries at ERROR level. The copy-on-write lists let the test read while subscriber
   * callbacks append.
   */
  final List<LogEntry> errors = new CopyOnWriteArrayList<>();
  private SparkEngineContext context;
  private CompletableFuture<ExecutionResult> result;
  private boolean stopped;

  static StreamingRun start( String ktr, Map<String, Object> environment ) throws Exception {
    Engine engine = SparkTestEngine.get();
    StreamingRun run = new StreamingRun();
    Transformation trans = TransMetaConverter.convert(
      new TransMeta( StreamingRun.class.getResource( ktr ).toString() ) );
    run.context = (SparkEngineContext) engine.prepare( trans );
    run.context.setEnvironment( environment );
    // The first operation of the converted transformation is taken as the consumer step whose
    // events are recorded.
    Operation consumer = trans.getOperations().get( 0 );
    run.context.subscribe( consumer, Status.class, run.statuses::add );
    run.context.subscribe( consumer, LogEntry.class, entry -> {
      if ( entry.getLogLogLevel() == LogLevel.ERROR ) {
        run.errors.add( entry );
      }
    } );
    run.result = run.context.execute();
    return run;
  }

  /** Lines of the file once it holds the line (each try first does the action), at most 60 s. */
  List<String> awaitLine( Path file, String line, Action action ) throws Exception {
    // Each pass runs the action, sleeps 500 ms and rereads the whole file, so about 120 passes fit
    // in the 60 s. A file that does not exist yet reads as empty.
    long end = System.currentTimeMillis() + 60000;
    while ( System.currentTimeMillis() < end ) {
      action.run();
      Thread.sleep( 500 );
      List<String> lines = Files.exists( file ) ? Files.readAllLines( file ) : Collections.emptyList();
      if ( lines.contains( line ) ) {
        return lines;
      }
    }
    throw new AssertionError( "no line " + line + " in " + file + "; errors " + errors );
  }

  List<LogEntry> awaitErrors() throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    // Returns as soon as one error arrives, or after 30 s with the list possibly empty. The live
    // list is returned, not a copy.
    while ( errors.isEmpty() && System.currentTimeMillis() < end ) {
      Thread.sleep( 100 );
    }
    return errors;
  }

  /** Stops the run as the host does (once), and waits for its end. */
  @Override public void close() throws Exception {
    if ( stopped ) {
      return;
    }
    stopped = true;
    context.stopTransformation();
    try {
      // An ExecutionException is swallowed, but a TimeoutException after 30 s propagates out of
      // close.
      result.get( 30, TimeUnit.SECONDS );
    } catch ( ExecutionException e ) {
      // a stopped run may end its report with the cancelled job
    }
  }

  Status lastStatus() {
    return statuses.isEmpty() ? null : statuses.get( statuses.size() - 1 );
  }
}
