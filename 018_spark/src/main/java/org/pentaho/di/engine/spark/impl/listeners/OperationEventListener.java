/*
 * Follows one operation of a Spark-run transformation by listening to Spark scheduler events and
 * passing its status, row metrics, logs and final outcome to the operation's subscriber.
 * onJobStart records which stages hold RDDs named by this operation's UUID or by one of its
 * expected outputs. Stage and job events then mark those stages complete and set the reported
 * status. Custom events posted on the Spark bus (final, error, ended) mark the operation ready to
 * finish or end it at once. finalizeOperation detaches the listener, flushes logs and calls
 * subscriber.finalize, and each OperationEndedEvent this operation posts lets its upstream
 * operations count their finished next steps.
 */
package org.pentaho.di.engine.spark.impl.listeners;

import static org.pentaho.di.engine.api.reporting.Status.FAILED;
import static org.pentaho.di.engine.api.reporting.Status.FINISHED;
import static org.pentaho.di.engine.api.reporting.Status.RUNNING;

import com.google.common.annotations.VisibleForTesting;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerEvent;
import org.apache.spark.scheduler.SparkListenerJobEnd;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerStageCompleted;
import org.apache.spark.scheduler.SparkListenerStageSubmitted;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.StageInfo;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.api.reporting.Metrics;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.impl.accumulators.LogEntryAccumulator;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.FinalOperationEvent;
import org.pentaho.di.engine.spark.impl.events.OperationEndedEvent;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.logger.OperationLogger;
import org.pentaho.di.i18n.BaseMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;

/**
 * Each instance serves one operation; once finalizeOperation sets listenerClosed, every Spark
 * callback below returns at once, so no late event can report or finalize twice.
 */
public class OperationEventListener extends SparkListener {

  private static final Class<?> PKG = OperationEventListener.class;
  private Logger logger = LoggerFactory.getLogger( getClass() );

  /**
   * Message keys resolved through BaseMessages against PKG; the trailing arguments fill the
   * message placeholders.
   */
  private static final String STAGE_SKIPPED = "OperationEventListener.StageSkipped";
  private static final String START_EXECUTION_STAGE_ATTEMPTS_TASKS = "OperationEventListener.StartExecutionOnStageAttempsTotalTasks";
  private static final String OPERATION_STAGE_COMPLETED = "OperationEventListener.OperationStageCompleted";
  private static final String FINISHED_PROCESSING = "OperationEventListener.FinishedProcessing";
  private static final String OPERATION_ALL_STAGES_COMPLETED = "OperationEventListener.OperationAllStagesCompleted";
  private static final String OPERATION_ERROR = "OperationEventListener.OperationError";
  private static final String OPERATION_CANCELLED = "OperationEventListener.OperationCancelled";

  /**
   * Substring looked for in a failed stage's failure reason to tell a user cancellation apart from
   * a real error.
   */
  private static final String SPARK_CANCELLED_MSG_PART = "cancelled part of cancelled job group";
  /**
   * Stage status string that maps to FINISHED; any other completed-stage status maps to FAILED.
   */
  private static final String SUCCEEDED_STATUS = "succeeded";

  private final JavaSparkContext javaSparkContext;
  private final SparkOperation.Subscriber subscriber;

  private final String operationName;
  private final String operationUUID;
  /**
   * UUIDs of the expected outputs; its size is how many OperationEndedEvents this operation must
   * receive before it may finalize.
   */
  private List<String> outputOps = new ArrayList<>();
  private final boolean endOperation;
  /**
   * When there are no inputs and no outputs, every stage of every job counts as this operation's
   * stage, whatever its RDD names.
   */
  private final boolean onlyOneOperation;
  private String msgError = null;
  /**
   * Starts as FINISHED so an operation whose stages never run reports success; once FAILED,
   * onStageCompleted keeps it and onStageSubmitted no longer changes it.
   */
  private Status stageStatus = FINISHED;
  private Throwable throwable = null;
  private AtomicInteger nextStepsEnded = new AtomicInteger( 0 );
  private AtomicBoolean readyToFinalize = new AtomicBoolean( false );
  private AtomicBoolean finalized = new AtomicBoolean( false );
  private AtomicBoolean cancelledByUser = new AtomicBoolean( false );
  private AtomicBoolean operationErrorPrinted = new AtomicBoolean( false );
  private AtomicBoolean listenerClosed = new AtomicBoolean( false );

  /**
   * Maps stage id to a completed flag, holding only stages tied to this operation; while empty,
   * allStagesCompleted is true.
   */
  private ConcurrentHashMap<Integer, Boolean> operationStageStatus = new ConcurrentHashMap<>();
  /**
   * Maps job id to the stage ids it contained, so onJobEnd can close tracked stages that never
   * sent a completion event.
   */
  private ConcurrentHashMap<Integer, ArrayList<Integer>> jobStageRelation = new ConcurrentHashMap<>();
  private MetricsAccumulator metricsAccumulator;
  private LoggingToAccumAdapter loggingToAccumAdapter;
  private ReplaySubject<LogEntry> loggingSubject;

  public OperationEventListener( JavaSparkContext javaSparkContext,
                                 SparkOperation.Subscriber subscriber,
                                 SparkOperation operation,
                                 MetricsAccumulator metricsAccumulator,
                                 LoggingToAccumAdapter loggingToAccumAdapter ) {
    this.javaSparkContext = javaSparkContext;
    this.subscriber = subscriber;
    this.operationName = operation.getId();
    this.operationUUID = operation.getUUID();
    this.metricsAccumulator = metricsAccumulator;
    this.loggingToAccumAdapter = loggingToAccumAdapter;
    subscriber.getExpectedOutputs()
      .stream().forEach( op -> outputOps.add( op.getUUID() ) );
    this.endOperation = outputOps == null || outputOps.isEmpty();
    this.onlyOneOperation = ( subscriber.getInputs() == null || subscriber.getInputs().isEmpty() ) && endOperation;
    // Log entries are replayed for a bounded age and count; the trampoline scheduler delivers them
    // on the calling thread.
    this.loggingSubject = ReplaySubject.createWithTimeAndSize( SparkEngineContext.REPLAY_BUFFER_MAX_AGE, TimeUnit.SECONDS, Schedulers.trampoline(), SparkEngineContext.REPLAY_BUFFER_MAX_SIZE );
  }

  @Override public void onJobStart( SparkListenerJobStart jobStart ) {
    if ( listenerClosed.get() ) {
      return; // the job listener is closed
    }

    if ( jobStart != null && jobStart.stageInfos() != null ) {
      JavaConversions.seqAsJavaList( jobStart.stageInfos() ).stream()
        .forEach( stageInfo -> {

          // Does the stage hold an RDD named after this operation or one of its outputs?
          boolean hasRDDwithOperationUUID = JavaConversions.seqAsJavaList( stageInfo.rddInfos() )
            .stream().filter( rddinfo -> onlyOneOperation ||
              ( operationUUID.equals( rddinfo.name() )
                || outputOps.contains( rddinfo.name() )
              ) ).count() > 0;
          if ( hasRDDwithOperationUUID ) {
            // False means the stage is tracked but has not completed yet.
            operationStageStatus.put( stageInfo.stageId(), false );
          }

          ArrayList<Integer> stages = jobStageRelation.get( jobStart.jobId() );
          if (stages == null) {
            stages = new ArrayList<>(); //create list of all stages related to a job id
          }

          // The stored list is the same object that is later mutated, so the map entry is only
          // needed once. Example: job 3 with stages 5 and 6 creates and stores the list for stage
          // 5, then appends 6 to that same list.
          if (!stages.contains(stageInfo.stageId())) {
            jobStageRelation.put( jobStart.jobId(), stages );
            stages.add( stageInfo.stageId() );
          }
        } );
    }
  }

  @Override public void onJobEnd( SparkListenerJobEnd jobEnd ) {
    if ( listenerClosed.get() ) {
      return; // the job listener is closed
    }

    if (jobEnd != null && jobStageRelation.get( jobEnd.jobId() ) != null) {
      // A tracked stage still not complete when its job ends is logged as skipped and marked done;
      // without this, allStagesCompleted would stay false and the operation would never finalize.
      jobStageRelation.get( jobEnd.jobId() ).forEach( stageId -> {
        if ( operationStageStatus.get( stageId ) != null
              && operationStageStatus.get( stageId ) == false ) {
          operationStageStatus.put( stageId, true );
          subscriber.getLogger().debug( BaseMessages.getString( PKG, STAGE_SKIPPED, stageId ) );
        }
      } );

      ifReadyFinalize();

    }

  }

  @Override public void onStageSubmitted( SparkListenerStageSubmitted stageSubmitted ) {
    if ( listenerClosed.get() ) {
      return; // the job listener is closed
    }
    if ( stageSubmitted != null
            && stageSubmitted.stageInfo() != null
            && stageSubmitted.stageInfo().rddInfos() != null ) {

      // The event is related to this operation?
      boolean isThisOperationStage = operationStageStatus.containsKey( stageSubmitted.stageInfo().stageId() );
      // Only the first submission of a tracked stage reports RUNNING; later submissions while
      // running or after a failure send no new status.
      if ( isThisOperationStage && // The stage that was submitted is a stage that contains this operation?
              ( stageStatus != RUNNING && stageStatus != FAILED ) ) {
        // Update current stage Status to running
        StageInfo stageInfo = stageSubmitted.stageInfo();
        stageStatus = RUNNING;

          updateStatus();

          subscriber.getLogger().debug( BaseMessages.getString( PKG, START_EXECUTION_STAGE_ATTEMPTS_TASKS,
                  stageInfo.stageId(), stageInfo.attemptNumber(), stageInfo.numTasks() ) );
          logger.debug( BaseMessages.getString( PKG, START_EXECUTION_STAGE_ATTEMPTS_TASKS,
                  stageInfo.stageId(), stageInfo.attemptNumber(), stageInfo.numTasks() ) );
      }

    }
  }

  @Override public void onStageCompleted( SparkListenerStageCompleted stageCompleted ) {
    if ( listenerClosed.get() ) {
      return; // the job listener is closed
    }

    if ( stageCompleted != null && stageCompleted.stageInfo() != null ) {

      // The event is related to this operation?
      boolean isThisOperationStage = operationStageStatus.containsKey( stageCompleted.stageInfo().stageId() );
      if ( isThisOperationStage ) {
        // It is! Update current stage status
        StageInfo stageInfo = stageCompleted.stageInfo();
        logger.debug( BaseMessages.getString( PKG, OPERATION_STAGE_COMPLETED, operationName, stageInfo.name() ) );
        // Marked done before the status check, so a failed stage still counts toward
        // allStagesCompleted.
        operationStageStatus.put( stageInfo.stageId(), true );
        // If there is an error or has been cancelled, keep it
        if ( !stageStatus.equals( FAILED ) ) {
          // Example: a stage ending with status "failed" and a failure reason sets FAILED and
          // msgError, and later stages cannot reset it to FINISHED.
          stageStatus = SUCCEEDED_STATUS.equals( stageInfo.getStatusString() ) ? FINISHED : FAILED;
          // Get reason message when error
          msgError = stageInfo.failureReason().isEmpty() ? null : stageInfo.failureReason().get();

          // User has been cancelled the operation?
          if ( stageStatus == FAILED && msgError != null && msgError.contains( SPARK_CANCELLED_MSG_PART ) ) {
            cancelledByUser.set( true );
            operationErrorPrinted.getAndSet( true );
            subscriber.getLogger().debug( BaseMessages.getString( PKG, OPERATION_CANCELLED, operationName, msgError ) );
          }
        }
        // Finalizes only if readyToFinalize was already set; otherwise this just publishes logs,
        // metrics and status.
        ifReadyFinalize();
      }
    }
  }

  @Override public void onTaskEnd( SparkListenerTaskEnd taskEnd ) {
    if ( listenerClosed.get() ) {
      return; // the job listener is closed
    }

    if ( taskEnd != null ) {

      // Task belongs to a stage of this operation?
      boolean isThisOperationStage = operationStageStatus.containsKey( taskEnd.stageId() );
      if ( isThisOperationStage ) {
        // Metrics are refreshed after each task of a tracked stage, so progress is visible before
        // the stage ends.
        updateMetrics();
      }
    }
  }

  @Override public void onOtherEvent( SparkListenerEvent event ) {
    if ( listenerClosed.get() ) {
      return; // the job listener is closed
    }

    if ( event instanceof FinalOperationEvent ) {
      finalOperationEvent( (FinalOperationEvent) event );
    } else if ( event instanceof OperationErrorEvent ) {
      operationErrorEvent( (OperationErrorEvent) event );
    } else if ( event instanceof OperationEndedEvent ) {
      operationEndedEvent( (OperationEndedEvent) event );

    }
  }

  @Override public void onApplicationEnd( SparkListenerApplicationEnd applicationEnd ) {
    if ( listenerClosed.get() ) {
      return; //the listener is closed
    }
    finalizeOperation();
  }

  /**
   * Marks this operation ready; if its stages are already done it finalizes now, otherwise a later
   * ifReadyFinalize call does. The ended event is posted in both cases so upstream operations can
   * count this one.
   */
  private void finalOperationEvent( FinalOperationEvent event ) {
    if ( operationUUID.equals( event.getOperation() ) ) {
      // Indicates that this operation can be finalized
      readyToFinalize.set( true );

      if ( allStagesCompleted() ) {
        // All stages have completed
        updateMetrics();
        // With no stage tracked, nothing else would ever report a status, so FINISHED is published
        // explicitly.
        if ( operationStageStatus.size() == 0 ) {
          //an operation with no stages submitted means that
          // it was ended succefully
          stageStatus = FINISHED;
          updateStatus();
        }
        finalizeOperation();
      }

      OperationEndedEvent.sendEvent( javaSparkContext, operationUUID );
    }
  }

  private void operationEndedEvent( OperationEndedEvent event ) {

    // An operation with no outputs ignores ended events and finishes through FinalOperationEvent
    // instead.
    if ( !endOperation ) { // if needed to finalize
      if ( outputOps.contains( event.getOperation() ) ) {
        // It should finalizes after all next-steps have finalized
        if ( !finalized.get() && nextStepEndedInc() >= outputOps.size() ) {
          readyToFinalize.set( true );
          logSummary();

          if ( allStagesCompleted() ) {
            // all stages has completed
            if ( operationStageStatus.size() == 0 ) {
              //no stage has been submitted, consider as finished
              // execution with success
              stageStatus = FINISHED;
              updateMetrics();
              updateStatus();
            }
            finalizeOperation();
          }

          //Notifies the previous steps that they can do the flush to their next-step
          //as this step is done.
          OperationEndedEvent.sendEvent( javaSparkContext, operationUUID );
        }
      }
    }
  }

  /**
   * An error event stores the throwable, logs it at most once, and finalizes immediately without
   * waiting for stages.
   */
  private void operationErrorEvent( OperationErrorEvent event ) {
    if ( operationUUID.equals( event.getOperation() ) ) {
      throwable = event.getThrowable();

      if ( !operationErrorPrinted.getAndSet( true ) ) {
        if ( !cancelledByUser.get() ) {
          subscriber.getLogger().error( throwable != null ? throwable.getMessage() :
            BaseMessages.getString( PKG, OPERATION_ERROR, operationName ), throwable );
        }
        else {
          subscriber.getLogger().debug( BaseMessages.getString( PKG, OPERATION_CANCELLED, operationName,
            throwable != null ? throwable.getMessage() : "" ) );
        }
      }

      finalizeOperation();
    }
  }

  private void updateMetrics() {
    // The update function ignores the previous metrics and replaces them with a fresh snapshot of
    // the accumulator counters.
    subscriber.updateMetrics( metrics -> {
      return new Metrics(
        metricsAccumulator.getRowIn(),
        metricsAccumulator.getRowOut(),
        metricsAccumulator.getRowError(),
        metricsAccumulator.getRowInFlight() );
    } );
  }

  private void logSummary() {
    long lr = metricsAccumulator.getRowIn();
    long lw = metricsAccumulator.getRowOut();
    long le = metricsAccumulator.getRowError();

    OperationLogger opLogger = subscriber.getLogger();

    // Summary of rows read, written and in error, logged once the operation is ready to finalize.
    opLogger.detailed( BaseMessages.getString(
      PKG, FINISHED_PROCESSING, String.valueOf( lr ), String.valueOf( lw ), String.valueOf( le ) ) );
  }

  private void updateStatus() {
    subscriber.updateStatus( stageStatus, msgError );
  }

  private void updateLogs() {
    LogEntryAccumulator
      .updateLogs( operationName, loggingToAccumAdapter.getAccumulator( operationName ), loggingSubject );
  }

  /**
   * Order matters: detach from the shared Spark context first, flush logs, report the outcome, and
   * only then close the listener to later callbacks.
   */
  private void finalizeOperation() {
    //update execution flags and stats
    finalized.set( true );
    // The shared Spark context outlives this operation; a finalized listener has nothing left to do.
    javaSparkContext.sc().removeSparkListener( this );
    updateLogs();

    // A stored throwable takes priority; otherwise a non-empty stage failure reason is wrapped in
    // a Throwable, and null reports success.
    if ( throwable != null ) {
      subscriber.finalize( throwable );
    } else {
      subscriber.finalize( msgError != null && !msgError.isEmpty() ? new Throwable( msgError ) : null );
    }

    listenerClosed.set( true );
  }

  /**
   * Runs after stage or job completion; logs, metrics and status are published whenever all
   * tracked stages are done, but finalization also needs readyToFinalize from a final or ended
   * event.
   */
  private void ifReadyFinalize() {
    if ( allStagesCompleted() ) {
      // all stages has completed
      logger.debug( BaseMessages.getString( PKG, OPERATION_ALL_STAGES_COMPLETED, operationName ) );

      // getAndSet makes sure the stage failure reason is logged as an error at most once across
      // repeated calls.
      if ( msgError != null && !operationErrorPrinted.getAndSet( true ) ) {
        subscriber.getLogger().error( msgError );
      }
      updateLogs();
      updateMetrics();
      updateStatus();

      if ( readyToFinalize.get() && !finalized.get() ) {
        finalizeOperation();
      }
    }
  }

  private int nextStepEndedInc() {
    // Atomic, so ended events arriving on different threads still count each output exactly once.
    return nextStepsEnded.incrementAndGet();
  }

  private boolean allStagesCompleted() {
    // allMatch over an empty collection is true, so an operation with no tracked stages counts as
    // complete.
    return operationStageStatus.values()
      .stream()
      .allMatch( Boolean::booleanValue );
  }

  @VisibleForTesting public Throwable getThrowable() {
    return throwable;
  }
}
