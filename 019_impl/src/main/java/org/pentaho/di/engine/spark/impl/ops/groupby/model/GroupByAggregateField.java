/*
 * Describes one aggregate of the group-by: the output field it produces, an optional subject field
 * it reads, its aggregation type, and an optional config string used as the function's second
 * argument. Equality and hashing look only at the output field. So two entries with the same
 * output field but different types or subjects are equal, and a hash set keeps only one of them.
 */
package org.pentaho.di.engine.spark.impl.ops.groupby.model;

import java.util.Objects;

import org.pentaho.di.engine.spark.api.PentahoSparkField;

public class GroupByAggregateField {
  private PentahoSparkField aggregateField;
  private PentahoSparkField subjectField;
  private GroupByAggregationTypeEnum aggregateType;
  /**
   * Raw text from the step. GroupByAggregationTypeEnum.getAggregateConfigValue falls back to the
   * type's default when this value is null or empty.
   */
  private String aggregateFieldConfgValue;

  public PentahoSparkField getAggregateField() {
    return aggregateField;
  }

  public void setAggregateField( PentahoSparkField aggregateField ) {
    this.aggregateField = aggregateField;
  }

  public PentahoSparkField getSubjectField() {
    return subjectField;
  }

  public void setSubjectField( PentahoSparkField subjectField ) {
    this.subjectField = subjectField;
  }

  public GroupByAggregationTypeEnum getAggregateType() {
    return aggregateType;
  }

  public void setAggregateType( GroupByAggregationTypeEnum aggregateType ) {
    this.aggregateType = aggregateType;
  }

  public String getAggregateFieldConfgValue() {
    return aggregateFieldConfgValue;
  }

  public void setAggregateFieldConfgValue( String aggregateFieldConfgValue ) {
    this.aggregateFieldConfgValue = aggregateFieldConfgValue;
  }

  @Override
  public boolean equals( Object o ) {
    if ( this == o ) {
      return true;
    } else if ( o == null || getClass() != o.getClass() ) {
      return false;
    } else {
      GroupByAggregateField that = (GroupByAggregateField) o;

      return aggregateField.equals( that.aggregateField );
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode( aggregateField );
  }

}
