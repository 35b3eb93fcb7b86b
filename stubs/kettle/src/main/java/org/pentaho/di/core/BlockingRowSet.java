// Stand-in for the ETL host's bounded row buffer: a blocking queue with a done flag (host API).
package org.pentaho.di.core;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.row.RowMetaInterface;

/** Stand-in for the ETL host's bounded row buffer: a blocking queue with a done flag (host API). */
public class BlockingRowSet implements RowSet {
  private final BlockingQueue<Object[]> queue;
  private volatile boolean done;
  private volatile RowMetaInterface rowMeta;
  private String originStepName;
  private int originStepCopy;
  private String destinationStepName;
  private int destinationStepCopy;

  public BlockingRowSet(int maxSize) {
    this(new ArrayBlockingQueue<Object[]>(maxSize));
  }

  protected BlockingRowSet(BlockingQueue<Object[]> queue) {
    this.queue = queue;
  }

  /**
   * Waits with no time limit and never looks at the done flag, whereas Kettle's putRow stops
   * waiting and returns false once the row set is done.
   */
  public boolean putRow(RowMetaInterface rowMeta, Object[] rowData) {
    return putRowWait(rowMeta, rowData, Long.MAX_VALUE, TimeUnit.DAYS);
  }

  public boolean putRowWait(RowMetaInterface rowMeta, Object[] rowData, long time, TimeUnit tu) {
    this.rowMeta = rowMeta;
    try {
      return queue.offer(rowData, time, tu);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public Object[] getRowImmediate() {
    return queue.poll();
  }

  public Object[] getRowWait(long timeout, TimeUnit tu) {
    try {
      return queue.poll(timeout, tu);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  public void setDone() {
    done = true;
  }

  public boolean isDone() {
    return done;
  }

  public RowMetaInterface getRowMeta() {
    return rowMeta;
  }

  public String getOriginStepName() {
    return originStepName;
  }

  public String getDestinationStepName() {
    return destinationStepName;
  }

  public void setThreadNameFromToCopy(String from, int fromCopy, String to, int toCopy) {
    this.originStepName = from;
    this.originStepCopy = fromCopy;
    this.destinationStepName = to;
    this.destinationStepCopy = toCopy;
  }

  public String toString() {
    return originStepName + "." + originStepCopy + " - " + destinationStepName + "." + destinationStepCopy;
  }
}
