/*
 * Gathers per-task execution metrics from Spark scheduler events and, when a FinalOperationEvent
 * arrives, writes them as one text table into the shared transformation log accumulator as a
 * single DEBUG entry. onJobStart records which jobs contain each stage, and onTaskEnd converts
 * each finished task's info and metrics into preformatted strings on a Row keyed by task id,
 * looking up the job ids by stage. A task's job ids are filled only if the start of a job
 * containing its stage was seen before the task ended. Rows are never removed, so a later final
 * event resends every row collected so far.
 */
package org.pentaho.di.engine.spark.impl.listeners;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.executor.TaskMetrics;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerEvent;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.TaskInfo;
import org.apache.spark.util.CollectionAccumulator;
import org.pentaho.di.engine.api.reporting.LogEntry;
import org.pentaho.di.engine.api.reporting.LogLevel;
import org.pentaho.di.engine.spark.impl.events.FinalOperationEvent;
import org.pentaho.di.engine.spark.util.LogTableBuilder;
import org.pentaho.di.i18n.BaseMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;

public class SparkTaskMetricsListener extends SparkListener {

  /**
   * Passed to BaseMessages as the anchor class for localized message lookups (column titles and
   * the empty-table text).
   */
  private static final Class<?> PKG = SparkTaskMetricsListener.class;

  private Logger logger = LoggerFactory.getLogger( this.getClass() );

  private Map<Integer, String> stageJobRel = new HashMap<>(); // links stages to the jobs that contain them.
  /**
   * A second end event with the same task id reuses the existing Row and overwrites all its
   * fields.
   */
  private Map<Long, Row> taskRows = new HashMap<>(); // collected metrics, one row per task.

  /**
   * Second precision with no zone in the output; launch times are rendered in the JVM's default
   * zone.
   */
  private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" );

  /**
   * Supplied by the caller; sendMetrics adds exactly one entry to it per final event.
   */
  private final CollectionAccumulator<LogEntry> transformationLog;

  private static final String NO_TASK_ROWS = "SparkTaskMetricsListener.NoTaskMetrics";

  /**
   * The localized value is split on commas, and buildHeader reads indices 0 to 17, so it must hold
   * at least 18 names in the same order as the getters in buildRow, or header building throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final String[] HEARDER_COLS =
      BaseMessages.getString( PKG, "SparkTaskMetricsListener.Columns" ).split( "," );
  private static final String MS = " ms";
  private static final String BYTES = " bytes";
  /**
   * Yields text such as "2048 bytes / 10": total shuffle bytes read, then records read.
   */
  private static final String BYTES_METRICS = " bytes / "; // separate bytes and number of returned records.
  private static final String EMPTY_STR = "";
  private static final String COMMA = ", ";

  public SparkTaskMetricsListener( CollectionAccumulator<LogEntry> transformationLog ) {
    this.transformationLog = transformationLog;
  }

  @Override
  public void onJobStart( SparkListenerJobStart jobStart ) {
    // Keeps a relation between stage ids and job ids: task metrics only carry the stage id,
    // so this map is needed to find the jobs of a finished task.
    if ( jobStart != null && jobStart.stageInfos() != null ) {
      JavaConversions.seqAsJavaList( jobStart.stageInfos() ).stream().forEach( stageInfo -> {
        String jobs = stageJobRel.get( stageInfo.stageId() );
        // Appends rather than replaces, so a stage shared by jobs 1 and 2 maps first to "1" and
        // then to "1, 2".
        jobs = ( jobs == null ? EMPTY_STR : jobs + COMMA ) + jobStart.jobId();
        stageJobRel.put( stageInfo.stageId(), jobs );
      } );
    }
  }

  @Override
  public void onTaskEnd( SparkListenerTaskEnd taskEnd ) {
    // Events lacking task info or metrics are skipped whole, so no Row is made for that task.
    if ( taskEnd != null && taskEnd.taskInfo() != null && taskEnd.taskMetrics() != null ) {
      TaskInfo taskInfo = taskEnd.taskInfo();
      TaskMetrics taskMetrics = taskEnd.taskMetrics();

      Row row = taskRows.get( taskInfo.taskId() );
      if ( row == null ) {
        row = new Row();
        taskRows.put( taskInfo.taskId(), row );
      }

      row.setTaskId( taskInfo.taskId() );
      row.setStageId( taskEnd.stageId() );
      // Null when no job start listed this stage, leaving the job column empty for that task.
      row.setJobIds( stageJobRel.get( taskEnd.stageId() ) );
      row.setStageAttempts( taskEnd.stageAttemptId() );
      row.setTaskAttempts( taskInfo.attemptNumber() );
      row.setStatus( taskInfo.status() );
      row.setLocality( taskInfo.taskLocality() == null ? EMPTY_STR : taskInfo.taskLocality().toString() );
      row.setExecutorIdHost( taskInfo.executorId() + " / " + taskInfo.host() );

      // launchTime is epoch milliseconds; it is converted through Date and Instant to local
      // date-time in the system zone.
      Instant instant = new Date( taskInfo.launchTime() ).toInstant();
      LocalDateTime launchTime = LocalDateTime.ofInstant( instant, ZoneId.systemDefault() );
      row.setLaunchTime( launchTime.format( dtf ) );

      row.setDuration( taskInfo.duration() + MS );
      // Derived value, not a Spark field; see calculateSchedularDelay.
      row.setSchedularDelay( calculateSchedularDelay( taskInfo, taskMetrics ) + MS );
      row.setDeserializationTime( taskMetrics.executorDeserializeTime() + MS );
      row.setGcTime( taskMetrics.jvmGCTime() + MS );
      row.setResultSerializationTime( taskMetrics.resultSerializationTime() + MS );
      row.setGettingResultTime( calculateGettingResultTime( taskInfo ) + MS );
      row.setPeakExecutionMemory( taskMetrics.peakExecutionMemory() + BYTES );
      row.setShuffleReadSizeRecords( taskMetrics.shuffleReadMetrics() == null ? EMPTY_STR :
        taskMetrics.shuffleReadMetrics().totalBytesRead() + BYTES_METRICS + taskMetrics.shuffleReadMetrics()
          .recordsRead() );
      // Only failed tasks with a reason get error text; all others get the empty string.
      row.setErrors( taskInfo.failed() && taskEnd.reason() != null ? taskEnd.reason().toString() : EMPTY_STR );
    }
  }

  @Override
  public void onOtherEvent( SparkListenerEvent event ) {
    // Every other custom event is ignored; only the final operation triggers sending.
    if ( event instanceof FinalOperationEvent ) {
      sendMetrics();
    }
  }

  private void sendMetrics() {
    // Built on the listener's thread from the current map contents.
    String metricsTable = createTable();
    LogEntry.LogEntryBuilder logEntryBuilder = new LogEntry.LogEntryBuilder()
      .withMessage( metricsTable )
      .withLogLevel( LogLevel.DEBUG )
      .withTimestamp( new Date() );
    transformationLog.add( logEntryBuilder.build() );
  }

  /**
   * A gettingResultTime of 0 is treated as unset and gives 0; otherwise e.g. finish 5000 minus
   * getting-result 4800 gives 200 ms.
   */
  private long calculateGettingResultTime( TaskInfo taskInfo ) {
    return taskInfo.gettingResultTime() == 0 ? 0 : taskInfo.finishTime() - taskInfo.gettingResultTime();
  }

  /**
   * Whatever part of the task's wall time is not run time, deserialization, result serialization
   * or result fetching. Example: launch 1000, finish 2000 gives total 1000; run 700, deserialize
   * 100, serialize 50, getting result 0 give 1000 - 700 - 150 - 0 = 150 ms.
   */
  private long calculateSchedularDelay( TaskInfo taskInfo, TaskMetrics taskMetrics ) {
    long totalExecutionTime = taskInfo.finishTime() - taskInfo.launchTime();
    long executorOverhead = taskMetrics.executorDeserializeTime() + taskMetrics.resultSerializationTime();
    // Clamped to 0 so that overlapping or skewed timings never show a negative delay.
    return Math.max( 0, totalExecutionTime - taskMetrics.executorRunTime() - executorOverhead - calculateGettingResultTime(
      taskInfo ) );
  }

  private String createTable() {
    String table;
    // With no rows, the localized no-metrics message is sent instead of an empty table.
    if ( !taskRows.isEmpty() ) {
      LogTableBuilder tableBuilder = new LogTableBuilder();

      buildHeader( tableBuilder );

      // Rows follow HashMap iteration order, which is not guaranteed to be task id or end order.
      taskRows.forEach( ( k, v ) -> buildRow( tableBuilder, v ) );

      table = tableBuilder.toString();
    } else {
      table = BaseMessages.getString( PKG, NO_TASK_ROWS );
    }
    return table;
  }

  /**
   * Column order here must match the getter order in buildRow, since the builder only sees
   * positions.
   */
  private static void buildHeader( LogTableBuilder tableBuilder ) {
    tableBuilder.addRow(
      HEARDER_COLS[ 0 ],
      HEARDER_COLS[ 1 ],
      HEARDER_COLS[ 2 ],
      HEARDER_COLS[ 3 ],
      HEARDER_COLS[ 4 ],
      HEARDER_COLS[ 5 ],
      HEARDER_COLS[ 6 ],
      HEARDER_COLS[ 7 ],
      HEARDER_COLS[ 8 ],
      HEARDER_COLS[ 9 ],
      HEARDER_COLS[ 10 ],
      HEARDER_COLS[ 11 ],
      HEARDER_COLS[ 12 ],
      HEARDER_COLS[ 13 ],
      HEARDER_COLS[ 14 ],
      HEARDER_COLS[ 15 ],
      HEARDER_COLS[ 16 ],
      HEARDER_COLS[ 17 ]
    );
  }

  private static void buildRow( LogTableBuilder tableBuilder, Row row ) {
    tableBuilder.addRow(

      row.getTaskId(),
      row.getStageId(),
      row.getJobIds(),
      row.getStageAttempts(),
      row.getTaskAttempts(),
      row.getStatus(),
      row.getLocality(),
      row.getExecutorIdHost(),
      row.getLaunchTime(),
      row.getDuration(),
      row.getSchedularDelay(),
      row.getDeserializationTime(),
      row.getGcTime(),
      row.getResultSerializationTime(),
      row.getGettingResultTime(),
      row.getPeakExecutionMemory(),
      row.getShuffleReadSizeRecords(),
      row.getErrors()

    );
  }

  /**
   * Holds one task's columns already formatted as strings; numeric setters convert with
   * String.valueOf, and fields stay null until set.
   */
  private class Row {
    private String taskId = null;
    private String stageId = null;
    private String jobIds = null;
    private String stageAttempts = null;
    private String taskAttempts = null;
    private String status = null;
    private String locality = null;
    private String executorIdHost = null;
    private String launchTime = null;
    private String duration = null;
    private String schedularDelay = null;
    private String deserializationTime = null;
    private String gcTime = null;
    private String resultSerializationTime = null;
    private String gettingResultTime = null;
    private String peakExecutionMemory = null;
    private String shuffleReadSizeRecords = null;
    private String errors = null;

    public Row() {
    }

    String getTaskId() {
      return taskId;
    }

    void setTaskId( long taskId ) {
      this.taskId = String.valueOf( taskId );
    }

    String getStageId() {
      return stageId;
    }

    void setStageId( int stageId ) {
      this.stageId = String.valueOf( stageId );
    }

    String getJobIds() {
      return jobIds;
    }

    void setJobIds( String jobIds ) {
      this.jobIds = jobIds;
    }

    String getStageAttempts() {
      return stageAttempts;
    }

    void setStageAttempts( int stageAttempts ) {
      this.stageAttempts = String.valueOf( stageAttempts );
    }

    String getTaskAttempts() {
      return taskAttempts;
    }

    void setTaskAttempts( int taskAttempts ) {
      this.taskAttempts = String.valueOf( taskAttempts );
    }

    String getStatus() {
      return status;
    }

    void setStatus( String status ) {
      this.status = status;
    }

    String getLocality() {
      return locality;
    }

    void setLocality( String locality ) {
      this.locality = locality;
    }

    String getExecutorIdHost() {
      return executorIdHost;
    }

    void setExecutorIdHost( String executorIdHost ) {
      this.executorIdHost = executorIdHost;
    }

    String getLaunchTime() {
      return launchTime;
    }

    void setLaunchTime( String launchTime ) {
      this.launchTime = launchTime;
    }

    String getDuration() {
      return duration;
    }

    void setDuration( String duration ) {
      this.duration = duration;
    }

    String getSchedularDelay() {
      return schedularDelay;
    }

    void setSchedularDelay( String schedularDelay ) {
      this.schedularDelay = schedularDelay;
    }

    String getDeserializationTime() {
      return deserializationTime;
    }

    void setDeserializationTime( String deserializationTime ) {
      this.deserializationTime = deserializationTime;
    }

    String getGcTime() {
      return gcTime;
    }

    void setGcTime( String gcTime ) {
      this.gcTime = gcTime;
    }

    String getResultSerializationTime() {
      return resultSerializationTime;
    }

    void setResultSerializationTime( String resultSerializtionTime ) {
      this.resultSerializationTime = resultSerializtionTime;
    }

    String getGettingResultTime() {
      return gettingResultTime;
    }

    void setGettingResultTime( String gettingResultTime ) {
      this.gettingResultTime = gettingResultTime;
    }

    String getPeakExecutionMemory() {
      return peakExecutionMemory;
    }

    void setPeakExecutionMemory( String peakExecutionMemory ) {
      this.peakExecutionMemory = peakExecutionMemory;
    }

    String getShuffleReadSizeRecords() {
      return shuffleReadSizeRecords;
    }

    void setShuffleReadSizeRecords( String shuffleReadSizeRecords ) {
      this.shuffleReadSizeRecords = shuffleReadSizeRecords;
    }

    String getErrors() {
      return errors;
    }

    void setErrors( String errors ) {
      this.errors = errors;
    }

  }
}
