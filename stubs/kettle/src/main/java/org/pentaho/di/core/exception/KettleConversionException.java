// Stand-in for the ETL host's KettleConversionException (host API, not served by any registry).
package org.pentaho.di.core.exception;

/** Stand-in for the ETL host's KettleConversionException (host API, not served by any registry). */
public class KettleConversionException extends KettleValueException {
  private static final long serialVersionUID = 1L;

  private java.util.List<org.pentaho.di.core.row.ValueMetaInterface> fields =
      new java.util.ArrayList<org.pentaho.di.core.row.ValueMetaInterface>();

  public java.util.List<org.pentaho.di.core.row.ValueMetaInterface> getFields() {
    return fields;
  }
}
