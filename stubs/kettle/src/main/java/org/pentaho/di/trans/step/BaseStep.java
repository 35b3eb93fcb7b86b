// Stand-in for the ETL host's running step: reads rows from the row sets of its incoming hops (getRow, null
// once all are done and empty), hands rows round-robin to the row sets of its outgoing hops (putRow), error
// rows to its error hop (putError), counts lines and errors, logs through its channel and is a variable space
// filled from the transformation.
package org.pentaho.di.trans.step;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LoggingVariables;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaInteger;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;

/**
 * Stand-in for the ETL host's running step: reads rows from the row sets of its incoming hops
 * (getRow, null once all are done and empty), hands rows round-robin to the row sets of its outgoing
 * hops (putRow), error rows to its error hop (putError), counts lines and errors, logs through its
 * channel and is a variable space filled from the transformation. A RowHandler, when set, replaces
 * the row sets.
 */
public class BaseStep extends LoggingVariables implements StepInterface {
  protected boolean first = true;
  protected Repository repository;
  protected IMetaStore metaStore;

  private final StepMeta stepMeta;
  private StepDataInterface stepDataInterface;
  private StepMetaInterface stepMetaInterface;
  private final int copyNr;
  private final TransMeta transMeta;
  private final Trans trans;
  private final String stepname;

  private final List<RowSet> inputRowSets = new ArrayList<RowSet>();
  private final List<RowSet> outputRowSets = new ArrayList<RowSet>();
  private RowSet errorRowSet;
  private int nextInput;
  private int nextOutput;
  private RowMetaInterface inputRowMeta;
  private RowHandler rowHandler;

  private final AtomicLong errors = new AtomicLong();
  private final AtomicLong linesRead = new AtomicLong();
  private final AtomicLong linesWritten = new AtomicLong();
  private final AtomicLong linesInput = new AtomicLong();
  private final AtomicLong linesOutput = new AtomicLong();
  private volatile boolean stopped;

  public BaseStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
    Trans trans) {
    this.stepMeta = stepMeta;
    this.stepDataInterface = stepDataInterface;
    this.stepMetaInterface = stepMeta == null ? null : stepMeta.getStepMetaInterface();
    this.copyNr = copyNr;
    this.transMeta = transMeta;
    this.trans = trans;
    this.stepname = stepMeta == null ? null : stepMeta.getName();
    this.log = new LogChannel(this, trans);
    this.repository = transMeta == null ? null : transMeta.getRepository();
    this.metaStore = transMeta == null ? null : transMeta.getMetaStore();
    initializeVariablesFrom(trans != null ? trans : transMeta);
  }

  public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
    return true;
  }

  public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
    return false;
  }

  public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
  }

  public void stopRunning(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface)
    throws KettleException {
  }

  /** Next input row, waiting for the previous steps; null when every incoming row set is done and empty. */
  public Object[] getRow() throws KettleException {
    if (rowHandler != null) {
      return rowHandler.getRow();
    }
    while (!inputRowSets.isEmpty() && !stopped) {
      if (nextInput >= inputRowSets.size()) {
        nextInput = 0;
      }
      RowSet rowSet = inputRowSets.get(nextInput);
      boolean done = rowSet.isDone();
      Object[] row = rowSet.getRowWait(done ? 0 : 20, TimeUnit.MILLISECONDS);
      if (row != null) {
        inputRowMeta = rowSet.getRowMeta();
        linesRead.incrementAndGet();
        nextInput++;
        return row;
      }
      if (done) {
        inputRowSets.remove(nextInput);
      } else {
        nextInput++;
      }
    }
    return null;
  }

  /** Hands the row to the next step(s): to one outgoing row set after the other. */
  public void putRow(RowMetaInterface rowMeta, Object[] row) throws KettleStepException {
    if (rowHandler != null) {
      rowHandler.putRow(rowMeta, row);
      linesWritten.incrementAndGet();
      return;
    }
    if (!outputRowSets.isEmpty()) {
      if (nextOutput >= outputRowSets.size()) {
        nextOutput = 0;
      }
      RowSet rowSet = outputRowSets.get(nextOutput++);
      while (!rowSet.putRowWait(rowMeta, row, 100, TimeUnit.MILLISECONDS)) {
        if (stopped) {
          return;
        }
      }
    }
    linesWritten.incrementAndGet();
  }

  /**
   * Sends a failed row over the error hop with four added fields: number of errors, descriptions,
   * field names and error codes.
   */
  public void putError(RowMetaInterface rowMeta, Object[] row, long nrErrors, String errorDescriptions,
    String fieldNames, String errorCodes) throws KettleStepException {
    if (rowHandler != null) {
      rowHandler.putError(rowMeta, row, nrErrors, errorDescriptions, fieldNames, errorCodes);
      return;
    }
    if (errorRowSet == null) {
      logError("Error row without error handling: " + errorDescriptions);
      return;
    }
    RowMetaInterface errorMeta = rowMeta == null ? new RowMeta() : rowMeta.clone();
    int size = errorMeta.size();
    errorMeta.addValueMeta(new ValueMetaInteger("nr_errors"));
    errorMeta.addValueMeta(new ValueMetaString("error_descriptions"));
    errorMeta.addValueMeta(new ValueMetaString("error_fields"));
    errorMeta.addValueMeta(new ValueMetaString("error_codes"));
    Object[] errorRow = RowDataUtil.createResizedCopy(row, size);
    errorRow = RowDataUtil.addRowData(errorRow, size, new Object[] { nrErrors, errorDescriptions, fieldNames,
      errorCodes });
    errorRowSet.putRow(errorMeta, errorRow);
  }

  /** Tells the next steps that no more rows come. */
  public void setOutputDone() {
    for (RowSet rs : outputRowSets) {
      rs.setDone();
    }
    if (errorRowSet != null) {
      errorRowSet.setDone();
    }
  }

  public List<RowSet> getInputRowSets() {
    return inputRowSets;
  }

  public List<RowSet> getOutputRowSets() {
    return outputRowSets;
  }

  public void setErrorRowSet(RowSet errorRowSet) {
    this.errorRowSet = errorRowSet;
  }

  public RowMetaInterface getInputRowMeta() {
    return inputRowMeta;
  }

  public void setInputRowMeta(RowMetaInterface rowMeta) {
    this.inputRowMeta = rowMeta;
  }

  public void setRowHandler(RowHandler rowHandler) {
    this.rowHandler = rowHandler;
  }

  public String getStepname() {
    return stepname;
  }

  public String getObjectName() {
    return stepname;
  }

  public StepMeta getStepMeta() {
    return stepMeta;
  }

  public StepMetaInterface getStepMetaInterface() {
    return stepMetaInterface;
  }

  public void setStepMetaInterface(StepMetaInterface stepMetaInterface) {
    this.stepMetaInterface = stepMetaInterface;
  }

  public StepDataInterface getStepDataInterface() {
    return stepDataInterface;
  }

  public void setStepDataInterface(StepDataInterface stepDataInterface) {
    this.stepDataInterface = stepDataInterface;
  }

  public int getCopy() {
    return copyNr;
  }

  public TransMeta getTransMeta() {
    return transMeta;
  }

  public Trans getTrans() {
    return trans;
  }

  public String getPartitionID() {
    return null;
  }

  public long getErrors() {
    return errors.get();
  }

  public void setErrors(long e) {
    errors.set(e);
  }

  public boolean isStopped() {
    return stopped;
  }

  public void setStopped(boolean stopped) {
    this.stopped = stopped;
  }

  /** Stops every step of the transformation. */
  public void stopAll() {
    stopped = true;
    if (trans != null) {
      trans.stopAll();
    }
  }

  public boolean checkFeedback(long lines) {
    return lines > 0 && lines % 50000 == 0;
  }

  public long getLinesRead() {
    return linesRead.get();
  }

  public long getLinesWritten() {
    return linesWritten.get();
  }

  public long getLinesInput() {
    return linesInput.get();
  }

  public long incrementLinesInput() {
    return linesInput.incrementAndGet();
  }

  public long getLinesOutput() {
    return linesOutput.get();
  }

  public long incrementLinesOutput() {
    return linesOutput.incrementAndGet();
  }

  public String toString() {
    return stepname + "." + copyNr;
  }
}
