// Stand-in for the ETL host's transformation run: one step object per step copy, one row set per hop (and per
// error hop), every step initialised, then one thread per step running processRow until it returns false.
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.pentaho.di.core.BlockingRowSet;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.parameters.NamedParamsVariables;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Stand-in for the ETL host's transformation run: one step object per step copy, one row set per hop
 * (and per error hop), every step initialised, then one thread per step running processRow until it
 * returns false. A failing step counts an error and stops all steps.
 */
public class Trans extends NamedParamsVariables implements LoggingObjectInterface {
  /**
   * A fixed size in this stub, while the ETL host takes the row set size from the transformation's
   * own settings.
   */
  public static final int ROWSET_SIZE = 10000;

  /** The row sets of the current run. */
  public List<RowSet> rowsets = new ArrayList<RowSet>();

  private TransMeta transMeta;
  private LogChannelInterface log;
  private LogLevel logLevel = LogLevel.BASIC;
  private final List<BaseStep> steps = new ArrayList<BaseStep>();
  private final List<Thread> threads = new ArrayList<Thread>();
  private final String transactionId = UUID.randomUUID().toString();
  private volatile int errors;
  private volatile boolean running;

  public Trans() {
    log = new LogChannel("Transformation");
  }

  public Trans(TransMeta transMeta) {
    this.transMeta = transMeta;
    this.log = new LogChannel(transMeta.getName() == null ? "Transformation" : transMeta.getName());
    this.logLevel = log.getLogLevel();
    initializeVariablesFrom(transMeta);
    copyParametersFrom(transMeta);
    transMeta.setInternalKettleVariables(this);
  }

  public String getObjectName() {
    return transMeta == null ? "Transformation" : transMeta.getName();
  }

  public void setLog(LogChannelInterface log) {
    this.log = log;
  }

  public LogLevel getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
    log.setLogLevel(logLevel);
  }

  public String getTransactionId() {
    return transactionId;
  }

  /** Parameters get the value given to this run, else the one on the description, else the default. */
  protected String otherValue(String key) throws UnknownParamException {
    return Arrays.asList(transMeta.listParameters()).contains(key) ? transMeta.getParameterValue(key) : null;
  }

  /** Creates and initialises the steps and their row sets. */
  public void prepareExecution(String[] arguments) throws KettleException {
    // The arguments are ignored in this stub, while the ETL host keeps them for the run.
    activateParameters();
    steps.clear();
    rowsets.clear();
    for (StepMeta stepMeta : transMeta.getSteps()) {
      StepMetaInterface meta = stepMeta.getStepMetaInterface();
      for (int c = 0; c < stepMeta.getCopies(); c++) {
        StepDataInterface data = meta.getStepData();
        StepInterface step = meta.getStep(stepMeta, data, c, transMeta, this);
        ((BaseStep) step).setStepDataInterface(data);
        steps.add((BaseStep) step);
      }
    }
    for (TransHopMeta hop : transMeta.getTransHops()) {
      if (hop.isEnabled()) {
        connect(hop.getFromStep(), hop.getToStep(), false);
      }
    }
    for (StepMeta stepMeta : transMeta.getSteps()) {
      if (stepMeta.isDoingErrorHandling()) {
        connect(stepMeta, stepMeta.getErrorTargetStep(), true);
      }
    }
    // Steps are initialised one after another on this thread in this stub, while the ETL host
    // initialises them in parallel threads.
    boolean ok = true;
    for (BaseStep step : steps) {
      if (!step.init(step.getStepMeta().getStepMetaInterface(), step.getStepDataInterface())) {
        log.logError("Step [" + step + "] failed to initialize!");
        step.setErrors(1);
        ok = false;
      }
    }
    if (!ok) {
      for (BaseStep step : steps) {
        step.dispose(step.getStepMeta().getStepMetaInterface(), step.getStepDataInterface());
      }
      errors = 1;
      throw new KettleException("We failed to initialize at least one step.  Execution can not begin!");
    }
  }

  private void connect(StepMeta from, StepMeta to, boolean errorHop) {
    // Every copy of the source step gets a row set to every copy of the target step in this stub,
    // unlike the ETL host, which pairs copy n with copy n when both steps run the same number of
    // copies.
    for (BaseStep source : findSteps(from.getName())) {
      for (BaseStep target : findSteps(to.getName())) {
        RowSet rs = new BlockingRowSet(ROWSET_SIZE);
        rs.setThreadNameFromToCopy(source.getStepname(), source.getCopy(), target.getStepname(), target.getCopy());
        if (errorHop) {
          source.setErrorRowSet(rs);
        } else {
          source.getOutputRowSets().add(rs);
        }
        target.getInputRowSets().add(rs);
        rowsets.add(rs);
      }
    }
  }

  private List<BaseStep> findSteps(String name) {
    List<BaseStep> found = new ArrayList<BaseStep>();
    for (BaseStep s : steps) {
      if (s.getStepname().equalsIgnoreCase(name)) {
        found.add(s);
      }
    }
    return found;
  }

  /** Starts one thread per step. */
  public void startThreads() {
    running = true;
    log.logBasic("Starting transformation " + transMeta.getName());
    for (final BaseStep step : steps) {
      Thread t = new Thread(new Runnable() {
        public void run() {
          runStep(step);
        }
      }, transMeta.getName() + " - " + step);
      threads.add(t);
    }
    for (Thread t : threads) {
      t.start();
    }
  }

  private void runStep(BaseStep step) {
    StepMetaInterface smi = step.getStepMeta().getStepMetaInterface();
    StepDataInterface sdi = step.getStepDataInterface();
    try {
      while (!step.isStopped() && step.processRow(smi, sdi)) {
        // next row
      }
    } catch (Throwable t) {
      step.logError("Unexpected error in step " + step, t);
      step.setErrors(step.getErrors() + 1);
      stopAll();
    } finally {
      step.dispose(smi, sdi);
      step.setOutputDone();
      log.logDetailed("Finished processing (I=" + step.getLinesInput() + ", O=" + step.getLinesOutput() + ", R="
          + step.getLinesRead() + ", W=" + step.getLinesWritten() + ", E=" + step.getErrors() + ") " + step);
    }
  }

  public void execute(String[] arguments) throws KettleException {
    prepareExecution(arguments);
    startThreads();
  }

  public void waitUntilFinished() {
    for (Thread t : threads) {
      try {
        t.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
    running = false;
  }

  /** Stops every step; each ends after its current row. */
  public void stopAll() {
    for (BaseStep step : steps) {
      step.setStopped(true);
      try {
        step.stopRunning(step.getStepMeta().getStepMetaInterface(), step.getStepDataInterface());
      } catch (KettleException e) {
        log.logError("Error stopping step " + step, e);
      }
    }
  }

  public int getErrors() {
    int total = errors;
    for (BaseStep step : steps) {
      total += step.getErrors();
    }
    return total;
  }

  public Result getResult() {
    Result result = new Result();
    result.setNrErrors(getErrors());
    result.setResult(getErrors() == 0);
    long read = 0;
    long written = 0;
    for (BaseStep step : steps) {
      read += step.getLinesRead();
      written += step.getLinesWritten();
    }
    result.setNrLinesRead(read);
    result.setNrLinesWritten(written);
    return result;
  }

  public StepInterface findRunThread(String stepname) {
    List<BaseStep> found = findSteps(stepname);
    return found.isEmpty() ? null : found.get(0);
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  public String toString() {
    return getObjectName();
  }
}
