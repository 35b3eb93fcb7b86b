// Stand-in for the ETL host's row buffer between two steps (host API, not served by any registry).
package org.pentaho.di.core;

import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.row.RowMetaInterface;

/** Stand-in for the ETL host's row buffer between two steps (host API, not served by any registry). */
public interface RowSet {
  boolean putRow(RowMetaInterface rowMeta, Object[] rowData);

  boolean putRowWait(RowMetaInterface rowMeta, Object[] rowData, long time, TimeUnit tu);

  Object[] getRowImmediate();

  Object[] getRowWait(long timeout, TimeUnit tu);

  void setDone();

  boolean isDone();

  RowMetaInterface getRowMeta();

  String getOriginStepName();

  String getDestinationStepName();

  void setThreadNameFromToCopy(String from, int fromCopy, String to, int toCopy);
}
