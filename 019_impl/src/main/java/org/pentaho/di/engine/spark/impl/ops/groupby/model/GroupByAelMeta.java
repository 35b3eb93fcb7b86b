/*
 * Holds the settings of a group-by step for the Spark engine: the step name, row and line-number
 * options, the grouping fields and the aggregate fields. Besides plain accessors, it splits the
 * aggregate list into count-distinct and other entries. It also answers whether a name appears
 * among the grouping fields or the aggregate output fields. GroupByAelMetaValidator reads these
 * values to check them before use.
 */
package org.pentaho.di.engine.spark.impl.ops.groupby.model;

import java.util.List;
import java.util.stream.Collectors;

import org.pentaho.di.engine.spark.api.PentahoSparkField;

public class GroupByAelMeta {
  String stepName;
  /**
   * The Boolean options are boxed and may be null, but the validator unboxes the all-rows and
   * line-number flags, so those two must be set before validation.
   */
  Boolean shouldIncludeAllRows;
  Boolean shouldAddLineNumbersToEachRow;
  String lineNumbersFieldName;
  Boolean shouldAlwaysReturnResultRow;
  List<PentahoSparkField> groupingFields;
  List<GroupByAggregateField> aggregateFields;


  public String getStepName() {
    return stepName;
  }

  public void setStepName( String stepName ) {
    this.stepName = stepName;
  }

  public Boolean getShouldIncludeAllRows() {
    return shouldIncludeAllRows;
  }

  public void setShouldIncludeAllRows( Boolean shouldIncludeAllRows ) {
    this.shouldIncludeAllRows = shouldIncludeAllRows;
  }

  public Boolean getShouldAddLineNumbersToEachRow() {
    return shouldAddLineNumbersToEachRow;
  }

  public void setShouldAddLineNumbersToEachRow( Boolean shouldAddLineNumbersToEachRow ) {
    this.shouldAddLineNumbersToEachRow = shouldAddLineNumbersToEachRow;
  }

  public Boolean getShouldAlwaysReturnResultRow() {
    return shouldAlwaysReturnResultRow;
  }

  public void setShouldAlwaysReturnResultRow( Boolean shouldAlwaysReturnResultRow ) {
    this.shouldAlwaysReturnResultRow = shouldAlwaysReturnResultRow;
  }

  public List<PentahoSparkField> getGroupingFields() {
    return groupingFields;
  }

  public void setGroupingFields( List<PentahoSparkField> groupingFields ) {
    this.groupingFields = groupingFields;
  }

  public List<GroupByAggregateField> getAggregateFields() {
    return aggregateFields;
  }

  public void setAggregateFields( List<GroupByAggregateField> aggregateFields ) {
    this.aggregateFields = aggregateFields;
  }

  public String getLineNumbersFieldName() {
    return lineNumbersFieldName;
  }

  public void setLineNumbersFieldName( String lineNumbersFieldName ) {
    this.lineNumbersFieldName = lineNumbersFieldName;
  }

  /**
   * Keeps only the aggregates whose type is TYPE_GROUP_COUNT_DISTINCT. Together with
   * getNonDistinctCountAggregateFields it splits aggregateFields into two disjoint lists, each in
   * the original order. Both methods need a non-null list and a non-null type on every entry.
   */
  public List<GroupByAggregateField> getDistinctCountAggregateFields() {
    return aggregateFields.stream()
      .filter( aggregateField -> aggregateField.getAggregateType().equals( GroupByAggregationTypeEnum.TYPE_GROUP_COUNT_DISTINCT ) )
      .collect( Collectors.toList() );
  }

  public List<GroupByAggregateField> getNonDistinctCountAggregateFields() {
    return aggregateFields.stream()
      .filter( aggregateField -> !aggregateField.getAggregateType().equals( GroupByAggregationTypeEnum.TYPE_GROUP_COUNT_DISTINCT ) )
      .collect( Collectors.toList() );
  }

  /**
   * Treats a null list the same as an empty one, so false means there is no grouping at all.
   */
  public boolean hasGroupingFields() {
    return getGroupingFields() != null && !getGroupingFields().isEmpty();
  }

  /**
   * Matches names exactly and case-sensitively. Unlike hasGroupingFields, it reads the list
   * without a null check, so grouping fields must be set before calling it.
   */
  public boolean containsGroupingFieldName( String fieldName ) {
    for ( PentahoSparkField groupingField : getGroupingFields() ) {
      if ( groupingField.getFieldName().equals( fieldName ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Compares against the output field of each aggregate, not against its subject field.
   */
  public boolean containsAggregateFieldName( String fieldName ) {
    for ( GroupByAggregateField aggregateField : getAggregateFields() ) {
      if ( aggregateField.getAggregateField().getFieldName().equals( fieldName ) ) {
        return true;
      }
    }

    return false;
  }

}
