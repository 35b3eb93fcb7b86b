// Stand-in for the ETL host's row array helpers (host API, not served by any registry).
package org.pentaho.di.core.row;

/** Stand-in for the ETL host's row array helpers (host API, not served by any registry). */
public class RowDataUtil {
  public static final int OVER_ALLOCATE_SIZE = 5;

  /** The row itself when large enough, else a grown copy. */
  public static Object[] resizeArray(Object[] objects, int newSize) {
    if (objects != null && objects.length >= newSize) {
      return objects;
    }
    Object[] newObjects = new Object[newSize + OVER_ALLOCATE_SIZE];
    if (objects != null) {
      System.arraycopy(objects, 0, newObjects, 0, objects.length);
    }
    return newObjects;
  }

  public static Object[] createResizedCopy(Object[] objects, int newSize) {
    Object[] newObjects = new Object[newSize + OVER_ALLOCATE_SIZE];
    if (objects != null) {
      System.arraycopy(objects, 0, newObjects, 0, Math.min(objects.length, newSize));
    }
    return newObjects;
  }

  /** Puts the value at index, growing the row when needed; a null row gives a new one. */
  public static Object[] addValueData(Object[] rowData, int currentSize, Object extraValue) {
    Object[] row = resizeArray(rowData, currentSize + 1);
    row[currentSize] = extraValue;
    return row;
  }

  public static Object[] addRowData(Object[] rowData, int currentSize, Object[] extraRow) {
    Object[] row = resizeArray(rowData, currentSize + extraRow.length);
    System.arraycopy(extraRow, 0, row, currentSize, extraRow.length);
    return row;
  }
}
