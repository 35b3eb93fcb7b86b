/*
 * Logger that builds a timestamped LogEntry for each call and pushes it straight to an RxJava
 * ReplaySubject. Because a ReplaySubject replays past items, subscribers that join late still
 * receive entries emitted earlier.
 */
package org.pentaho.di.engine.spark.impl.logger;

import io.reactivex.subjects.ReplaySubject;

import java.util.Date;
import java.util.Optional;

import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.api.reporting.LogLevel;

public class OperationLogger extends AbstractLogger {

  private final ReplaySubject<LogEntry> loggingSubject;

  public OperationLogger( ReplaySubject<LogEntry> loggingSubject ) {
    this.loggingSubject = loggingSubject;
  }

  @Override void create( LogLevel logLevel, String message, Optional<Throwable> throwableOptional ) {
    LogEntry.LogEntryBuilder logEntryBuilder = new LogEntry.LogEntryBuilder()
      .withMessage( message )
      .withLogLevel( logLevel )
      .withTimestamp( new Date() );

    if ( throwableOptional.isPresent() ) {
      logEntryBuilder = logEntryBuilder.withThrowable( throwableOptional.get() );
    }

    // Emitted immediately on the calling thread, in call order.
    loggingSubject.onNext( logEntryBuilder.build() );
  }
}
