// Stand-in for the ETL host's job/transformation result, handed from entry to entry (host API).
package org.pentaho.di.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the ETL host's job/transformation result, handed from entry to entry (host API). */
public class Result implements Cloneable {
  private boolean result;
  private long nrErrors;
  private int exitStatus;
  private boolean stopped;
  private long entryNr;
  private long nrLinesRead;
  private long nrLinesWritten;
  private List<RowMetaAndData> rows = new ArrayList<RowMetaAndData>();
  private Map<String, ResultFile> resultFiles = new LinkedHashMap<String, ResultFile>();
  private String logText;

  public Result() {
  }

  public Result(int nr) {
    this.entryNr = nr;
  }

  public boolean getResult() {
    return result;
  }

  public void setResult(boolean result) {
    this.result = result;
  }

  public long getNrErrors() {
    return nrErrors;
  }

  public void setNrErrors(long nrErrors) {
    this.nrErrors = nrErrors;
  }

  public int getExitStatus() {
    return exitStatus;
  }

  public void setExitStatus(int exitStatus) {
    this.exitStatus = exitStatus;
  }

  public boolean isStopped() {
    return stopped;
  }

  public void setStopped(boolean stopped) {
    this.stopped = stopped;
  }

  public long getEntryNr() {
    return entryNr;
  }

  public void setEntryNr(long entryNr) {
    this.entryNr = entryNr;
  }

  public long getNrLinesRead() {
    return nrLinesRead;
  }

  public void setNrLinesRead(long nrLinesRead) {
    this.nrLinesRead = nrLinesRead;
  }

  public long getNrLinesWritten() {
    return nrLinesWritten;
  }

  public void setNrLinesWritten(long nrLinesWritten) {
    this.nrLinesWritten = nrLinesWritten;
  }

  public List<RowMetaAndData> getRows() {
    return rows;
  }

  public void setRows(List<RowMetaAndData> rows) {
    this.rows = rows;
  }

  public Map<String, ResultFile> getResultFiles() {
    return resultFiles;
  }

  public List<ResultFile> getResultFilesList() {
    return new ArrayList<ResultFile>(resultFiles.values());
  }

  public void setResultFiles(Map<String, ResultFile> resultFiles) {
    this.resultFiles = resultFiles;
  }

  public String getLogText() {
    return logText;
  }

  public void setLogText(String logText) {
    this.logText = logText;
  }

  public Result clone() {
    try {
      Result r = (Result) super.clone();
      r.rows = new ArrayList<RowMetaAndData>(rows);
      r.resultFiles = new LinkedHashMap<String, ResultFile>(resultFiles);
      return r;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {
    return "Result[result=" + result + ", errors=" + nrErrors + "]";
  }
}
