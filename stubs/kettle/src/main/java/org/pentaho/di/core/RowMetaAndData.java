// Stand-in for the ETL host's row layout plus values pair (host API, not served by any registry).
package org.pentaho.di.core;

import org.pentaho.di.core.row.RowMetaInterface;

/** Stand-in for the ETL host's row layout plus values pair (host API, not served by any registry). */
public class RowMetaAndData {
  private RowMetaInterface rowMeta;
  private Object[] data;

  public RowMetaAndData() {
  }

  public RowMetaAndData(RowMetaInterface rowMeta, Object[] data) {
    this.rowMeta = rowMeta;
    this.data = data;
  }

  public RowMetaInterface getRowMeta() {
    return rowMeta;
  }

  public void setRowMeta(RowMetaInterface rowMeta) {
    this.rowMeta = rowMeta;
  }

  public Object[] getData() {
    return data;
  }

  public void setData(Object[] data) {
    this.data = data;
  }
}
