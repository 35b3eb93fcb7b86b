/*
 * Checks a GroupByAelMeta and reports every problem at once rather than stopping at the first.
 * validate runs three passes in a fixed order: step-level settings, then grouping field names,
 * then each aggregate's names, config value and row mode. Each pass appends localized messages to
 * validationErrors. If any were collected, a RuntimeException carries them as a numbered list.
 */
package org.pentaho.di.engine.spark.impl.ops.groupby.model;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.engine.spark.api.PentahoSparkField;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.steps.groupby.GroupByMeta;

public class GroupByAelMetaValidator {
  private static final Class<?> PKG = GroupByAelMetaValidator.class;

  private static final String VALIDATION_MESSAGE_LINE_NUMBERS_CHECK = "GroupByAelMetaValidator.LineNumbersValidtionMessage";
  private static final String VALIDATION_MESSAGE_MISSING_AGGREGATE_FIELDS = "GroupByAelMetaValidator.MissingAggregateFieldsValidationMessage";
  private static final String VALIDATION_MESSAGE_AGGREGATE_VALUE_NOT_SET = "GroupByAelMetaValidator.AggregateFieldValueNotSetValidationMessage";
  private static final String VALIDATION_MESSAGE_CUM_AGGREGATE_BUT_NOT_ALL_ROWS = "GroupByAelMetaValidator.CumulatieAggregateButNotAllRowsValidationMessage";
  private static final String VALIDATION_MESSAGE_INVALID_FIELD_NAME = "GroupByAelMetaValidator.InvalidFieldNameValidationMessage";

  /**
   * A name must start with a letter or underscore and continue with letters, digits or underscores
   * only: "total_1" passes, while "1total" and "order id" fail.
   */
  private static final String FIELD_NAME_VALIDATION_REGEX = "^[a-zA-Z_][a-zA-Z0-9_]*$";

  GroupByAelMeta groupByAelMeta;
  GroupByMeta groupByMeta;

  /**
   * Shared by all passes; messages keep the order in which the checks ran, and that order becomes
   * their number in the exception text.
   */
  List<String> validationErrors = new ArrayList<>();

  private GroupByAelMetaValidator(GroupByAelMeta groupedByAelMeta) {
    this.groupByAelMeta = groupedByAelMeta;
    this.groupByMeta = groupByMeta;
  }

  /**
   * The only way to get a validator, since the constructor is private.
   */
  public static GroupByAelMetaValidator init(GroupByAelMeta groupedByAelMeta) {
    return new GroupByAelMetaValidator(groupedByAelMeta);
  }

  /**
   * Runs every pass before looking at the error list, so one exception lists all problems; nothing
   * is thrown when the meta passes.
   */
  public void validate() {
    validateBasicStepLevelInfo();
    validateGroupingFields();
    validateAggregateFields();

    if (hasValidationErrors()) {
      throw new RuntimeException(buildExceptionMessage());
    }
  }

  private void validateBasicStepLevelInfo() {
    // The line-number flag is unboxed here, so it must be non-null; a field name made only of
    // spaces counts as missing.
    if (groupByAelMeta.getShouldAddLineNumbersToEachRow()
        && (groupByAelMeta.getLineNumbersFieldName() == null || groupByAelMeta.getLineNumbersFieldName().trim().isEmpty())) {
      validationErrors.add(BaseMessages.getString(PKG, VALIDATION_MESSAGE_LINE_NUMBERS_CHECK));
    }

    // A null or empty aggregate list is reported once here; validateAggregateFields then simply
    // skips a null list.
    if (groupByAelMeta.getAggregateFields() == null || groupByAelMeta.getAggregateFields().isEmpty()) {
      validationErrors.add(BaseMessages.getString(PKG, VALIDATION_MESSAGE_MISSING_AGGREGATE_FIELDS));
    }
  }

  private void validateGroupingFields() {
    List<PentahoSparkField> groupingFields = groupByAelMeta.getGroupingFields();

    // a missing list means there are no grouping fields
    if (groupingFields == null) {
      return;
    }

    groupingFields.forEach(groupingField -> validateGroupingField(groupingField));
  }

  private void validateGroupingField(PentahoSparkField groupingField) {
    validateFieldName(groupingField.getFieldName(), "group");
  }

  private void validateAggregateFields() {
    List<GroupByAggregateField> aggregateFields = groupByAelMeta.getAggregateFields();

    // a missing list is already reported by validateBasicStepLevelInfo
    if (aggregateFields == null) {
      return;
    }

    aggregateFields.forEach(aggregateField -> validateAggregateField(aggregateField));
  }

  private void validateAggregateField(GroupByAggregateField aggregateField) {
    GroupByAggregationTypeEnum aggregateType = aggregateField.getAggregateType();
    // Every aggregate must have an output field, whereas the subject field may be absent, in which
    // case its name is not checked.
    String aggregateFieldName = aggregateField.getAggregateField().getFieldName();
    String subjectFieldName = aggregateField.getSubjectField() != null ? aggregateField.getSubjectField().getFieldName() : null;

    validateFieldName(aggregateFieldName, "aggregate");

    if (subjectFieldName != null) {
      validateFieldName(subjectFieldName, "aggregate subject");
    }
    // Only types with two parameters and no default second argument need a config value, namely
    // PERCENTILE and CONCAT_STRING. MEDIAN's default of "0.5" makes its value optional.
    if (aggregateType.isAggregateConfigValueRequired() && (aggregateField.getAggregateFieldConfgValue() == null || aggregateField.getAggregateFieldConfgValue().trim().isEmpty())) {
      validationErrors.add(BaseMessages.getString(PKG, VALIDATION_MESSAGE_AGGREGATE_VALUE_NOT_SET, aggregateFieldName, aggregateType.getCode()));
    }

    // CUM_SUM and CUM_AVG are rejected unless every row is kept. The all-rows flag is unboxed
    // here, so it must be non-null.
    if (aggregateType.isSqlAggFunctionCumulative() && !groupByAelMeta.getShouldIncludeAllRows()) {
      validationErrors.add(BaseMessages.getString(PKG, VALIDATION_MESSAGE_CUM_AGGREGATE_BUT_NOT_ALL_ROWS, aggregateFieldName, aggregateType.getCode()));
    }
  }

  private void validateFieldName(String fieldName, String fieldType) {
    // The message receives the field's role ("group", "aggregate" or "aggregate subject"), its
    // name and the pattern it failed.
    if (!fieldName.matches(FIELD_NAME_VALIDATION_REGEX)) {
      validationErrors.add(BaseMessages.getString(PKG, VALIDATION_MESSAGE_INVALID_FIELD_NAME, fieldType, fieldName, FIELD_NAME_VALIDATION_REGEX));
    }
  }

  private boolean hasValidationErrors() {
    return !validationErrors.isEmpty();
  }

  private String buildExceptionMessage() {
    StringBuilder sb = new StringBuilder();
    // With two errors, the text is this header, then "    Validation Error 1:  <first>" and "
    // Validation Error 2:  <second>", each ending in a newline; numbering starts at 1.
    sb.append("\n  Group By Validation Errors:\n");

    for (int i = 0; i < validationErrors.size(); i++) {
      String error = validationErrors.get(i);
      sb.append("    Validation Error ")
        .append(i + 1)
        .append(":  ")
          .append(error)
          .append("\n");
    }

    return sb.toString();
  }
}
