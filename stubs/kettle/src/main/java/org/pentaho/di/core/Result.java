// Stand-in for the ETL host's job/transformation result, handed from entry to entry (host API).
package org.pentaho.di.core;

/** Stand-in for the ETL host's job/transformation result, handed from entry to entry (host API). */
public class Result implements Cloneable {
  private boolean result;
  private long nrErrors;
  private long nrLinesRead;
  private long nrLinesWritten;
  private String logText;

  public Result() {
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

  public String getLogText() {
    return logText;
  }

  public void setLogText(String logText) {
    this.logText = logText;
  }

  public Result clone() {
    try {
      return (Result) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {
    return "Result[result=" + result + ", errors=" + nrErrors + "]";
  }
}
