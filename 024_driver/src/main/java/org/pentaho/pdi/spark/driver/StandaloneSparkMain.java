/*
 * Runs a transformation file on a Spark engine from the command line and prints its events and
 * final per-step counts. main parses options with CLI, creates or reuses a SparkContext, and
 * starts execute. execute loads the engine while getTransformation initializes the SystemManager
 * and converts the file; it then prepares, subscribes and runs the execution context. Unless
 * keep-alive is set, completion shuts Kettle down, stops Spark and exits with 1 on failure or 0 on
 * success. In either case main blocks until the run future completes.
 */
package org.pentaho.pdi.spark.driver;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.Metrics;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.model.ActingPrincipal;
import org.pentaho.di.engine.spark.SystemManager;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.ael.adapters.TransMetaConverter;

public class StandaloneSparkMain {

  private static Class<?> PKG = StandaloneSparkMain.class;

  /**
   * Shared singleton: getTransformation initializes it once, and execute loads the engine from it.
   */
  private static SystemManager systemManager = SystemManager.getInstance();

  private static final String RUN_IN_DRIVER = "RunInDriver";
  /**
   * Runs Spark inside this JVM with one worker thread per logical core.
   */
  private static final String MASTER_LOCAL = "local[*]";
  private static final String ANONYMOUS = "anonymous";
  /**
   * Step id left-aligned in 32 characters, then four right-aligned 10-character columns for the
   * in, out, dropped and in-flight counts.
   */
  private static final String PRINT_PATTERN = "%-32s|%10s%10s%10s%10s%n";
  private static final String STEP_ID = "Step ID";
  private static final String IN = "in";
  private static final String OUT = "out";
  private static final String DROPPED = "dropped";
  private static final String IN_FLIGHT = "inFlight";
  private static final String EVENT_PATTERN = "{0} {1}: {2}";

  private static final String USING_ENGINE = "StandaloneSparkMain.UsingEngine";
  private static final String COMPLETED = "StandaloneSparkMain.Completed";
  private static final String KTR_NOT_SPECIFIED = "StandaloneSparkMain.KtrNotSpecified";

  public static void main( String[] args ) {

    final CLI cli = new CLI();
    // Exit code 2 marks a usage error, both here and when parsing fails.
    if ( args.length == 0 ) {
      cli.printUsage();
      System.exit( 2 );
    } else if ( cli.parse( Lists.newArrayList( args ) ) ) {
      SparkConf sparkConf = new SparkConf();
      // Without this flag, SparkConf takes the master and app name from spark.* system properties.
      if ( cli.runInDriver() ) {
        sparkConf.setAppName( RUN_IN_DRIVER ).setMaster( MASTER_LOCAL );
      }
      SparkContext sparkContext = SparkContext.getOrCreate( sparkConf );
      CompletableFuture<Void> execute = execute( cli );
      if ( !cli.keepAlive() ) {
        // Async: the run ends on Spark's listener bus thread, which may not stop the Spark context.
        execute = execute.whenCompleteAsync( ( result, error ) -> {
          Optional.ofNullable( error ).ifPresent( Throwable::printStackTrace );
          KettleEnvironment.shutdown();
          sparkContext.stop();
          System.exit( error != null ? 1 : 0 );
        } );
      }
      // The run goes on in daemon threads (common pool, Spark), so main waits for it: else the JVM
      // may end with main before the run has even started.
      execute.handle( ( result, error ) -> null ).join();
    } else {
      System.exit( 2 );
    }
  }

  /**
   * The engine load and the transformation conversion start independently, and thenCombine
   * prepares the context only once both have completed; a failure in either skips all later stages
   * and fails the returned future.
   */
  private static CompletableFuture<Void> execute( final CLI cli ) {
    final String engineId = cli.getEngine();
    println( BaseMessages.getString( PKG, USING_ENGINE, engineId ) );

    return systemManager.loadEngine( engineId )
        .thenCombine( getTransformation( cli ),
            ( engine, transformation ) -> engine.prepare( transformation ) )
        .thenCompose( context -> {

          // Execution always runs as the anonymous principal, not as any user taken from the
          // command line.
          context.setActingPrincipal( new ActingPrincipal( ANONYMOUS ) );

          context.setLoggingLogLevel( cli.getLogLevel() );

          // Providing user-subscriptions to engine events
          context.subscribeAll( Transformation.class, Status.class, StandaloneSparkMain::printEvent );
          context.subscribeAll( Operation.class, Status.class, StandaloneSparkMain::printEvent );
          context.subscribeAll( Operation.class, Metrics.class, StandaloneSparkMain::printEvent );
          return context.execute();
        } )
        .thenAccept( result -> {
          println( BaseMessages.getString( PKG, COMPLETED ) );
          // Prints a header row, then one row per operation in the data event report.
          System.out.format( PRINT_PATTERN, STEP_ID, IN, OUT, DROPPED, IN_FLIGHT );
          result.getDataEventReport().forEach( ( operation, metrics ) -> System.out.format(
              PRINT_PATTERN,
              operation.getId(),
              metrics.getIn(),
              metrics.getOut(),
              metrics.getDropped(),
              metrics.getInFlight() ) );
        } );
  }

  /**
   * Prints lines such as Operation step1: followed by the event, using the source's simple class
   * name and id.
   */
  private static void printEvent( LogicalModelElement src, Object event ) {
    println( MessageFormat.format( EVENT_PATTERN, src.getClass().getSimpleName(), src.getId(), event ) );
  }

  /**
   * initializeOnce runs on the common pool and the path is read only afterwards, so a missing path
   * fails the future with IllegalArgumentException; a parse or conversion error is rethrown
   * unchecked.
   */
  private static CompletableFuture<Transformation> getTransformation( final CLI cli ) {
    return CompletableFuture.runAsync( systemManager::initializeOnce )
        .thenApply( v -> {
          final String ktrPath = cli.getKtrPath()
              .orElseThrow( () -> new IllegalArgumentException( BaseMessages.getString( PKG, KTR_NOT_SPECIFIED ) ) );
          try {
            return TransMetaConverter.convert( new TransMeta( ktrPath ) );
          } catch ( Exception e ) {
            throw Throwables.propagate( e );
          }
        } );
  }

  private static void println( final String message ) {
    System.out.println( message );
  }
}
