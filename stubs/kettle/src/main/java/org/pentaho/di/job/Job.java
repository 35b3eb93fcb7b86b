// Stand-in for the ETL host's job run, in its own thread: from the START entry along the hops, each entry gets
// the job as parent and the previous entry's Result; a hop is followed when unconditional or when its
// evaluation equals the entry's result.
package org.pentaho.di.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.KettleLoggingEventListener;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.parameters.NamedParamsVariables;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;

/**
 * Stand-in for the ETL host's job run, in its own thread: from the START entry along the hops, each
 * entry gets the job as parent and the previous entry's Result; a hop is followed when unconditional or
 * when its evaluation equals the entry's result. An entry that throws ends the job with one error.
 */
public class Job extends NamedParamsVariables implements LoggingObjectInterface {
  private JobMeta jobMeta;
  private Repository rep;
  private LogChannelInterface log;
  private LogLevel logLevel = LogLevel.BASIC;
  private final Map<String, Object> extensionDataMap = new HashMap<String, Object>();
  private Thread thread;
  private volatile Result result;
  private volatile boolean finished;

  public Job(Repository repository, JobMeta jobMeta) {
    this.rep = repository;
    this.jobMeta = jobMeta;
    this.log = new LogChannel(jobMeta.getName() == null ? "Job" : jobMeta.getName());
    initializeVariablesFrom(jobMeta);
    copyParametersFrom(jobMeta);
  }

  public String getObjectName() {
    return getJobname();
  }

  public String getJobname() {
    return jobMeta == null ? null : jobMeta.getName();
  }

  public JobMeta getJobMeta() {
    return jobMeta;
  }

  public void setRepository(Repository rep) {
    this.rep = rep;
  }

  public LogLevel getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
    log.setLogLevel(logLevel);
  }

  public Map<String, Object> getExtensionDataMap() {
    return extensionDataMap;
  }

  /** Runs the job in its own thread. */
  public void start() {
    thread = new Thread(this::run, "Job " + getJobname());
    thread.start();
  }

  private void run() {
    // the log lines written while the job runs become its result's log text
    StringBuilder logText = new StringBuilder();
    KettleLoggingEventListener collector = event -> logText.append(event.getMessage()).append('\n');
    KettleLogStore.getAppender().addLoggingEventListener(collector);
    try {
      activateGivenParameters();
      result = execute();
    } catch (Throwable e) {
      log.logError("A serious error occurred during job execution: " + e.getMessage(), e);
      result = new Result();
      result.setNrErrors(1);
      result.setResult(false);
    } finally {
      KettleLogStore.getAppender().removeLoggingEventListener(collector);
      result.setLogText(logText.toString());
      finished = true;
    }
  }

  /** Parameters given to this job object itself become variables (values set on the description stay). */
  private void activateGivenParameters() throws UnknownParamException {
    for (String key : listParameters()) {
      String value = getParameterValue(key);
      if (value != null && !value.isEmpty()) {
        setVariable(key, value);
      }
    }
  }

  private Result execute() throws Exception {
    JobEntryCopy start = jobMeta.findStart();
    if (start == null) {
      throw new IllegalStateException("Couldn't find starting point in this job.");
    }
    log.logBasic("Start of job execution");
    Result res = execute(0, new Result(), start);
    log.logBasic("Job execution finished");
    return res;
  }

  private Result execute(int nr, Result prevResult, JobEntryCopy copy) throws Exception {
    JobEntryInterface entry = copy.getEntry();
    entry.setParentJob(this);
    if (!copy.isStart()) {
      log.logBasic("Starting entry [" + entry.getName() + "]");
    }
    Result newResult = entry.execute(prevResult.clone(), nr);
    if (!copy.isStart()) {
      log.logBasic("Finished job entry [" + entry.getName() + "] (result=[" + newResult.getResult() + "])");
    }
    Result res = newResult;
    List<JobHopMeta> hops = jobMeta.findJobHopsFrom(copy);
    for (JobHopMeta hop : hops) {
      if (hop.isUnconditional() || hop.getEvaluation() == newResult.getResult()) {
        res = execute(nr + 1, newResult, hop.getToEntry());
      }
    }
    return res;
  }

  public void waitUntilFinished() {
    try {
      if (thread != null) {
        thread.join();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public Result getResult() {
    return result;
  }

  public int getErrors() {
    return result == null ? 0 : (int) result.getNrErrors();
  }

  public void setFinished(boolean finished) {
    this.finished = finished;
  }
}
