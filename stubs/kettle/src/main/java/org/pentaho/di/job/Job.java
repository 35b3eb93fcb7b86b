// Stand-in for the ETL host's job run, in its own thread: from the START entry along the hops, each entry gets
// the job as parent and the previous entry's Result; a hop is followed when unconditional or when its
// evaluation equals the entry's result.
package org.pentaho.di.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.parameters.DuplicateParamException;
import org.pentaho.di.core.parameters.NamedParams;
import org.pentaho.di.core.parameters.NamedParamsDefault;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;

/**
 * Stand-in for the ETL host's job run, in its own thread: from the START entry along the hops, each
 * entry gets the job as parent and the previous entry's Result; a hop is followed when unconditional or
 * when its evaluation equals the entry's result. An entry that throws ends the job with one error.
 */
public class Job extends Thread implements VariableSpace, NamedParams, LoggingObjectInterface {
  private JobMeta jobMeta;
  private Repository rep;
  private final Variables variables = new Variables();
  private final NamedParams namedParams = new NamedParamsDefault();
  private LogChannelInterface log;
  private LogLevel logLevel = LogLevel.BASIC;
  private final Map<String, Object> extensionDataMap = new HashMap<String, Object>();
  private volatile Result result;
  private volatile boolean finished;
  private volatile boolean active;
  private volatile boolean stopped;

  public Job() {
    log = new LogChannel("Job");
  }

  public Job(Repository repository, JobMeta jobMeta) {
    this.rep = repository;
    this.jobMeta = jobMeta;
    this.log = new LogChannel(jobMeta.getName() == null ? "Job" : jobMeta.getName());
    setName("Job " + jobMeta.getName());
    variables.initializeVariablesFrom(jobMeta);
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

  public Repository getRepository() {
    return rep;
  }

  public void setRepository(Repository rep) {
    this.rep = rep;
  }

  public LogChannelInterface getLogChannel() {
    return log;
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

  public void run() {
    active = true;
    try {
      activateGivenParameters();
      result = execute();
    } catch (Throwable e) {
      log.logError("A serious error occurred during job execution: " + e.getMessage(), e);
      result = new Result();
      result.setNrErrors(1);
      result.setResult(false);
    } finally {
      active = false;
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
    if (stopped) {
      prevResult.setStopped(true);
      return prevResult;
    }
    JobEntryInterface entry = copy.getEntry();
    entry.setParentJob(this);
    if (!copy.isStart()) {
      log.logBasic("Starting entry [" + entry.getName() + "]");
    }
    Result newResult = entry.execute(prevResult.clone(), nr);
    newResult.setEntryNr(nr);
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
      join();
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

  public boolean isFinished() {
    return finished;
  }

  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isStopped() {
    return stopped;
  }

  public void stopAll() {
    stopped = true;
  }

  public void initializeVariablesFrom(VariableSpace parent) {
    variables.initializeVariablesFrom(parent);
  }

  public void copyVariablesFrom(VariableSpace space) {
    variables.copyVariablesFrom(space);
  }

  public void shareVariablesWith(VariableSpace space) {
    variables.shareVariablesWith(space);
  }

  public VariableSpace getParentVariableSpace() {
    return variables.getParentVariableSpace();
  }

  public void setParentVariableSpace(VariableSpace parent) {
    variables.setParentVariableSpace(parent);
  }

  public void setVariable(String variableName, String variableValue) {
    variables.setVariable(variableName, variableValue);
  }

  public String getVariable(String variableName, String defaultValue) {
    return variables.getVariable(variableName, defaultValue);
  }

  public String getVariable(String variableName) {
    return variables.getVariable(variableName);
  }

  public boolean getBooleanValueOfVariable(String variableName, boolean defaultValue) {
    return variables.getBooleanValueOfVariable(variableName, defaultValue);
  }

  public String[] listVariables() {
    return variables.listVariables();
  }

  public String environmentSubstitute(String aString) {
    return variables.environmentSubstitute(aString);
  }

  public String[] environmentSubstitute(String[] string) {
    return variables.environmentSubstitute(string);
  }

  public void injectVariables(Map<String, String> prop) {
    variables.injectVariables(prop);
  }

  public void addParameterDefinition(String key, String defValue, String description)
    throws DuplicateParamException {
    namedParams.addParameterDefinition(key, defValue, description);
  }

  public void setParameterValue(String key, String value) throws UnknownParamException {
    namedParams.setParameterValue(key, value);
  }

  public String getParameterValue(String key) throws UnknownParamException {
    return namedParams.getParameterValue(key);
  }

  public String getParameterDescription(String key) throws UnknownParamException {
    return namedParams.getParameterDescription(key);
  }

  public String getParameterDefault(String key) throws UnknownParamException {
    return namedParams.getParameterDefault(key);
  }

  public String[] listParameters() {
    return namedParams.listParameters();
  }

  public void eraseParameters() {
    namedParams.eraseParameters();
  }

  public void clearParameters() {
    namedParams.clearParameters();
  }

  public void copyParametersFrom(NamedParams params) {
    namedParams.copyParametersFrom(params);
  }

  public void activateParameters() {
    for (String key : listParameters()) {
      try {
        String value = getParameterValue(key);
        setVariable(key, value == null || value.isEmpty() ? getParameterDefault(key) : value);
      } catch (UnknownParamException e) {
        // listed above
      }
    }
  }
}
