/*
 * Collects log entries for one operation in a Spark collection accumulator and later drains them
 * into an RxJava subject. The constructor creates the accumulator, registers it with the Spark
 * context and passes it to the logging adapter under the operation id. One factory uses the fixed
 * id "trans_logging", and the other takes the id from the caller. A drain pushes every collected
 * entry to the subject and then resets the accumulator, so the next drain starts from an empty
 * list.
 */
package org.pentaho.di.engine.spark.impl.accumulators;

import io.reactivex.subjects.Subject;

import java.io.Serializable;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.util.CollectionAccumulator;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.spark.impl.listeners.LoggingToAccumAdapter;
import org.pentaho.di.i18n.BaseMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEntryAccumulator implements Serializable {
  private static final long serialVersionUID = 5176168312302301287L;

  private static final Class<?> PKG = LogEntryAccumulator.class;

  private static Logger logger = LoggerFactory.getLogger( LogEntryAccumulator.class );

  private static final String REGISTERING_LOG_ENTRY_ACCUMULATOR =
    "LogEntryAccumulator.RegisteringLogEntryAccumulator";

  private static final String LOGGING_ACCUMULATOR_HAS_VALUES = "LogEntryAccumulator.LoggingAccumulatorHasValues";

  private static final String LOGGING_ACCUMULATOR_RESET = "LogEntryAccumulator.LoggingAccumulatorReset";

  private final CollectionAccumulator<LogEntry> accumulator;
  private final Subject<LogEntry> loggingSubject;
  private final String operationId;

  /**
   * Private so that instances come only from the two factories. Registration must come before the
   * debug line, because a Spark accumulator gets its id only when it is registered.
   */
  private LogEntryAccumulator( final JavaSparkContext javaSparkContext,
                               final Subject<LogEntry> loggingSubject,
                               final String operationId,
                               final LoggingToAccumAdapter loggingToAccumAdapter ) {
    accumulator = new CollectionAccumulator<LogEntry>();
    this.loggingSubject = loggingSubject;
    this.operationId = operationId;
    javaSparkContext.sc().register( accumulator );
    logger.debug( BaseMessages.getString( PKG, REGISTERING_LOG_ENTRY_ACCUMULATOR, operationId, accumulator.id() ) );
    // The adapter receives this same accumulator instance, so entries it adds under operationId
    // are the ones updateLogs later drains.
    loggingToAccumAdapter.addAccumulator( operationId, accumulator );
  }

  public static LogEntryAccumulator getTransformationLogging( final JavaSparkContext javaSparkContext,
                                                              final Subject<LogEntry> loggingSubject,
                                                              final LoggingToAccumAdapter loggingToAccumAdapter ) {
    return new LogEntryAccumulator( javaSparkContext, loggingSubject, "trans_logging", loggingToAccumAdapter );
  }

  public static LogEntryAccumulator getOperationLogging( final JavaSparkContext javaSparkContext,
                                                         final Subject<LogEntry> loggingSubject,
                                                         final LoggingToAccumAdapter loggingToAccumAdapter,
                                                         final String operationId ) {
    return new LogEntryAccumulator( javaSparkContext, loggingSubject, operationId, loggingToAccumAdapter );
  }

  /**
   * Return internal CollectionAccumulator<LogEntry>
   *
   * @return the internal CollectionAccumulator<LogEntry> for logging message
   */
  public CollectionAccumulator<LogEntry> getAccumulator() {
    return accumulator;
  }

  /**
   * Return the operation id tied to the accumulator
   *
   * @return the operation id
   */
  public String getOperationId() {
    return operationId;
  }

  /**
   * Update the logs with the accumulated values
   */
  public void updateLogs() {
    // Delegates to the static overload with this instance's own id, accumulator and subject.
    updateLogs( operationId, accumulator, loggingSubject );
  }

  /**
   * Update the logs with the given accumulator
   *
   * @param accumulator the logging accumulator
   */
  public static void updateLogs( final String operationId,
                                 final CollectionAccumulator<LogEntry> accumulator,
                                 final Subject<LogEntry> loggingSubject ) {
    // A null or empty accumulator does nothing, not even the debug line, so calling this with
    // nothing collected is harmless.
    if ( accumulator != null && accumulator.value().size() > 0 ) {
      logger.debug( BaseMessages.getString( PKG, LOGGING_ACCUMULATOR_HAS_VALUES, accumulator.value().size(),
        operationId ) );
      // Locks on the accumulator object itself, so two callers draining the same accumulator
      // through this method cannot interleave their emit-and-reset steps.
      synchronized ( accumulator ) {
        // Each entry goes to the subject's subscribers in list order, one onNext per entry.
        accumulator.value().forEach( loggingSubject::onNext );
        // Without the reset, the next drain would push the same entries to the subject again. The
        // debug line after it logs the size after the reset, which should be 0.
        accumulator.reset();
        logger.debug( BaseMessages
          .getString( PKG, LOGGING_ACCUMULATOR_RESET, accumulator.value().size(), operationId ) );
      }
    }
  }
}
