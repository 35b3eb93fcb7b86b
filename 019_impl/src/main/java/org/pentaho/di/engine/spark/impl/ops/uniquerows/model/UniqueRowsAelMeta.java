package org.pentaho.di.engine.spark.impl.ops.uniquerows.model;

import java.util.List;

/**
 * Settings of one unique-rows step as read by the Spark engine: the compare fields (all input
 * fields when there are none), an optional counter of each row's duplicates, and whether the
 * duplicates go to the error output.
 */
public class UniqueRowsAelMeta {
  String stepName;
  boolean addCounterToOputut;
  String counterField;
  String duplicateRowErrorDescription;
  boolean redirectDuplicateRow;
  boolean hasIgnoreCaseFields;
  List<UniqueRowsCompareField> compareFields;

  public String getStepName() {
    return stepName;
  }

  public void setStepName( String stepName ) {
    this.stepName = stepName;
  }

  public boolean isAddCounterToOputut() {
    return addCounterToOputut;
  }

  public void setAddCounterToOputut( boolean addCounterToOputut ) {
    this.addCounterToOputut = addCounterToOputut;
  }

  public String getCounterField() {
    return counterField;
  }

  public void setCounterField( String counterField ) {
    this.counterField = counterField;
  }

  public void setDuplicateRowErrorDescription( String duplicateRowErrorDescription ) {
    this.duplicateRowErrorDescription = duplicateRowErrorDescription;
  }

  public boolean isRedirectDuplicateRow() {
    return redirectDuplicateRow;
  }

  public void setRedirectDuplicateRow( boolean redirectDuplicateRow ) {
    this.redirectDuplicateRow = redirectDuplicateRow;
  }

  public boolean hasIgnoreCaseFields() {
    return hasIgnoreCaseFields;
  }

  public void setHasIgnoreCaseFields( boolean hasIgnoreCaseFields ) {
    this.hasIgnoreCaseFields = hasIgnoreCaseFields;
  }

  public List<UniqueRowsCompareField> getCompareFields() {
    return compareFields;
  }

  public void setCompareFields( List<UniqueRowsCompareField> compareFields ) {
    this.compareFields = compareFields;
  }

  public boolean hasCompareFields() {
    return compareFields != null && !compareFields.isEmpty();
  }
}
