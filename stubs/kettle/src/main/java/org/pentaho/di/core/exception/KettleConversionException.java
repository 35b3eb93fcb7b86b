// Stand-in for the ETL host's KettleConversionException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettleConversionException (host API, not served by any registry). */
public class KettleConversionException extends KettleValueException {
  private static final long serialVersionUID = 1L;

  public KettleConversionException() {
    super();
  }

  public KettleConversionException(String message) {
    super(message);
  }

  public KettleConversionException(Throwable cause) {
    super(cause);
  }

  public KettleConversionException(String message, Throwable cause) {
    super(message, cause);
  }

  private java.util.List<Exception> causes = new java.util.ArrayList<Exception>();
  private java.util.List<org.pentaho.di.core.row.ValueMetaInterface> fields =
      new java.util.ArrayList<org.pentaho.di.core.row.ValueMetaInterface>();
  private Object[] rowData;

  public KettleConversionException(String message, java.util.List<Exception> causes,
      java.util.List<org.pentaho.di.core.row.ValueMetaInterface> fields, Object[] rowData) {
    super(message);
    this.causes = causes;
    this.fields = fields;
    this.rowData = rowData;
  }

  public java.util.List<Exception> getCauses() {
    return causes;
  }

  public java.util.List<org.pentaho.di.core.row.ValueMetaInterface> getFields() {
    return fields;
  }

  public Object[] getRowData() {
    return rowData;
  }
}
