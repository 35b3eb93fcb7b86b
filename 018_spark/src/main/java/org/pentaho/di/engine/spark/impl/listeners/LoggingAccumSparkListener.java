/*
 * Spark listener that calls updateLogs on one shared LogEntryAccumulator for every scheduler event
 * it handles: application, job, stage and task start and end, and any other event. No handler
 * reads the event, so the listener serves only as a trigger, and updateLogs runs as often as Spark
 * posts these events.
 */
package org.pentaho.di.engine.spark.impl.listeners;

import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerApplicationStart;
import org.apache.spark.scheduler.SparkListenerEvent;
import org.apache.spark.scheduler.SparkListenerJobEnd;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerStageCompleted;
import org.apache.spark.scheduler.SparkListenerStageSubmitted;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskStart;
import org.pentaho.di.engine.spark.impl.accumulators.LogEntryAccumulator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingAccumSparkListener extends SparkListener {

    /**
     * Set once in the constructor; a null here makes each callback throw NullPointerException.
     */
    private final LogEntryAccumulator logEntryAccumulator;

    private Logger logger = LoggerFactory.getLogger( getClass() );

    public LoggingAccumSparkListener( LogEntryAccumulator logEntryAccumulator ) {
        super();

        this.logEntryAccumulator = logEntryAccumulator;
    }

    @Override
    public void onJobStart(SparkListenerJobStart jobStart) {
        this.logEntryAccumulator.updateLogs();
    }

    @Override
    public void onJobEnd(SparkListenerJobEnd jobEnd) {
        this.logEntryAccumulator.updateLogs();
    }

    @Override
    public void onStageSubmitted(SparkListenerStageSubmitted stageSubmitted) {
        this.logEntryAccumulator.updateLogs();
    }

    @Override
    public void onStageCompleted(SparkListenerStageCompleted stageCompleted) {
        this.logEntryAccumulator.updateLogs();
    }

    @Override
    public void onApplicationStart(SparkListenerApplicationStart applicationStart) {
        this.logEntryAccumulator.updateLogs();
    }

    @Override
    public void onApplicationEnd(SparkListenerApplicationEnd applicationEnd) {
        this.logEntryAccumulator.updateLogs();
    }


    /**
     * Task start and end arrive for each task, usually far more often than job or stage events.
     */
    @Override
    public void onTaskStart(SparkListenerTaskStart taskEnd) {
        this.logEntryAccumulator.updateLogs();
    }

    @Override
    public void onTaskEnd(SparkListenerTaskEnd taskEnd) {
        this.logEntryAccumulator.updateLogs();
    }

    /**
     * Receives events that SparkListener has no dedicated callback for; callbacks not overridden
     * in this class trigger no update.
     */
    @Override
    public void onOtherEvent(SparkListenerEvent event) {
        this.logEntryAccumulator.updateLogs();
    }
}
