package org.pentaho.di.engine.spark.impl.ops.uniquerows.model;

import org.pentaho.di.engine.spark.api.PentahoSparkField;

/**
 * One field rows are compared on. A case-insensitive field is compared through an extra column
 * holding its upper-cased value, named by {@link #getFieldNameCase()}.
 */
public class UniqueRowsCompareField {
  private static final String IGNORE_CASE_COLUMN_SUFFIX = "_upper_case";

  private PentahoSparkField compareField;
  private Boolean ignoreCase = Boolean.FALSE;

  public PentahoSparkField getCompareField() {
    return compareField;
  }

  public void setCompareField( PentahoSparkField compareField ) {
    this.compareField = compareField;
  }

  public boolean isIgnoreCase() {
    return Boolean.TRUE.equals( ignoreCase );
  }

  public void setIgnoreCase( Boolean ignoreCase ) {
    this.ignoreCase = ignoreCase;
  }

  /**
   * The column compared: the field itself, or for a case-insensitive field the added column with
   * its upper-cased value.
   */
  public String getFieldNameCase() {
    return isIgnoreCase() ? compareField.getFieldName() + IGNORE_CASE_COLUMN_SUFFIX : compareField.getFieldName();
  }
}
