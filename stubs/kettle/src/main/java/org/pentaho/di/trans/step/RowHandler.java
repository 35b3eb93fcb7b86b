// Stand-in for the ETL host's row source/sink that replaces a step's row buffers (host API).
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;

/** Stand-in for the ETL host's row source/sink that replaces a step's row buffers (host API). */
public interface RowHandler {
  Object[] getRow() throws KettleException;

  void putRow(RowMetaInterface rowMeta, Object[] row) throws KettleStepException;

  void putError(RowMetaInterface rowMeta, Object[] row, long nrErrors, String errorDescriptions, String fieldNames,
    String errorCodes) throws KettleStepException;
}
