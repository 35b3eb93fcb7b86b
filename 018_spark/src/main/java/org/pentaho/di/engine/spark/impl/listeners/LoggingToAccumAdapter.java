/*
 * Kettle logging listener that copies each log event into a Spark CollectionAccumulator of
 * LogEntry objects, chosen by the message subject. Accumulators are registered per operation id,
 * plus one transformation-wide accumulator under the key "trans_logging", which receives events
 * with a null or empty subject. Events whose subject has no registered accumulator are dropped,
 * and nothing is recorded while no accumulator is registered.
 */
package org.pentaho.di.engine.spark.impl.listeners;

import com.google.common.annotations.VisibleForTesting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.util.CollectionAccumulator;
import org.pentaho.di.core.logging.KettleLoggingEvent;
import org.pentaho.di.core.logging.KettleLoggingEventListener;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LogMessageInterface;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.spark.util.Util;

public class LoggingToAccumAdapter implements KettleLoggingEventListener {

  /**
   * Registering a key again replaces its accumulator; an operation id equal to "trans_logging"
   * would share the transformation slot.
   */
  private Map<String, CollectionAccumulator<LogEntry>> accumulators = new HashMap<>();

  public LoggingToAccumAdapter() {
    super();
  }

  @Override public void eventAdded( KettleLoggingEvent kle ) {
    if ( this.accumulators.isEmpty() ) {
      return;
    }

    LogLevel logLevel = kle.getLevel();
    // Assumes the message is a LogMessageInterface; any other type throws ClassCastException.
    LogMessageInterface message = (LogMessageInterface) kle.getMessage();
    long timeStamp = kle.getTimeStamp();

    // Events without a subject go to the transformation-wide accumulator
    CollectionAccumulator<LogEntry> accumulator = null;
    String subject = message.getSubject();
    if ( subject != null && ! subject.isEmpty() ) {
      accumulator = this.accumulators.get( subject );
    } else {
      accumulator = this.accumulators.get( "trans_logging" );
    }

    if ( accumulator != null ) {
      // The Kettle level is turned back through the inverse of Util.LEVEL_MAP, and the epoch
      // milliseconds become a Date.
      accumulator.add( new LogEntry.LogEntryBuilder().withMessage( message.getMessage() ).withLogLevel(
          Util.LEVEL_MAP.inverse().get( logLevel ) ).withTimestamp( new Date( timeStamp ) ).build() );
    }
  }

  public void addTransLoggingAccumulator( CollectionAccumulator<LogEntry> accumulator ) {
    this.accumulators.put( "trans_logging", accumulator );
  }

  public void addAccumulator( String operationID, CollectionAccumulator<LogEntry> accumulator ) {
    this.accumulators.put( operationID, accumulator );
  }

  public CollectionAccumulator<LogEntry> getTransLoggingAccumulator() {
    return this.accumulators.get( "trans_logging" );
  }

  public CollectionAccumulator<LogEntry> getAccumulator( String operationID ) {
    return this.accumulators.get( operationID );
  }

  /**
   * Returns the map itself, so changes made by the caller change routing.
   */
  public Map<String, CollectionAccumulator<LogEntry>> getAccumulators() {
    return this.accumulators;
  }

  @VisibleForTesting
  public void cleanAccumulators() {
    this.accumulators.clear();
  }
}
