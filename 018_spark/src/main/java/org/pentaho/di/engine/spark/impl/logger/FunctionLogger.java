/*
 * Logger that stores each entry in a Spark CollectionAccumulator, so entries made where the logger
 * is used can be collected from the accumulator later. Built with a null accumulator it drops
 * every call; EMPTY is a shared instance of that no-op form.
 */
package org.pentaho.di.engine.spark.impl.logger;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.spark.util.CollectionAccumulator;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.api.reporting.LogLevel;

public class FunctionLogger extends AbstractLogger {

  /**
   * Shared no-op instance, returned by empty().
   */
  public static final FunctionLogger EMPTY = new FunctionLogger( null );

  @Nullable
  private final CollectionAccumulator<LogEntry> accumulator;

  public FunctionLogger( CollectionAccumulator<LogEntry> accumulator ) {
    this.accumulator = accumulator;
  }

  public static FunctionLogger empty() {
    return EMPTY;
  }

  @Override
  void create( LogLevel logLevel, String message, Optional<Throwable> throwableOptional ) {
    // No accumulator means logging is switched off; the call returns before building an entry.
    if ( accumulator == null ) {
      return;
    }

    LogEntry.LogEntryBuilder logEntryBuilder = new LogEntry.LogEntryBuilder()
      .withMessage( message )
      .withLogLevel( logLevel )
      .withTimestamp( new Date() );

    // The throwable is attached only when present, so plain messages carry none.
    if ( throwableOptional.isPresent() ) {
      logEntryBuilder = logEntryBuilder.withThrowable( throwableOptional.get() );
    }

    accumulator.add( logEntryBuilder.build() );
  }

  public CollectionAccumulator<LogEntry> getAccumulator() {
    return accumulator;
  }

}
