package org.pentaho.di.engine.spark.impl.ops.groupby.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.spark.api.Field;
import org.pentaho.di.engine.spark.api.PentahoSparkField;
import org.pentaho.di.engine.spark.impl.ops.groupby.model.GroupByAelMeta;
import org.pentaho.di.engine.spark.impl.ops.groupby.model.GroupByAggregateField;
import org.pentaho.di.engine.spark.impl.ops.groupby.model.GroupByAggregationTypeEnum;
import org.pentaho.di.engine.spark.util.StructTypeMapper;
import org.pentaho.di.trans.steps.groupby.GroupByMeta;

/**
 * The Class GroupByMetaDataMapper.
 */
public class GroupByMetaDataMapper {

  /**
   * From pdi to AEL group by meta.
   *
   * @param groupByMeta the group by meta
   * @param inRowMeta the in row meta
   * @param outRowMeta the out row meta
   * @return the group by ael meta
   */
  public static GroupByAelMeta fromPdiToAelGroupByMeta(final GroupByMeta groupByMeta,
      final RowMetaInterface inRowMeta, final RowMetaInterface outRowMeta) {

    // Create new AEL meta
    final GroupByAelMeta groupByAelMeta = new GroupByAelMeta();

    // Set step name
    groupByAelMeta.setStepName(groupByMeta.getParentStepMeta().getName());

    // Set AddLineNumbers
    groupByAelMeta.setShouldAddLineNumbersToEachRow(groupByMeta.isAddingLineNrInGroup());
    // The name is copied even when line numbers are off. The line-number aggregate itself is only
    // created in mapAggregateFields, and only when pass-all-rows is also on.
    groupByAelMeta.setLineNumbersFieldName(groupByMeta.getLineNrInGroupField());

    // Set always return result row flag
    groupByAelMeta.setShouldAlwaysReturnResultRow(groupByMeta.isAlwaysGivingBackOneRow());

    // Set IncludeAllRows flag
    groupByAelMeta.setShouldIncludeAllRows(groupByMeta.passAllRows());

    // Map the group fields list
    groupByAelMeta.setGroupingFields(mapGroupingFields(groupByMeta, inRowMeta));

    // Map the aggregate fields
    groupByAelMeta.setAggregateFields(mapAggregateFields(groupByMeta, inRowMeta, outRowMeta));

    // Return the mapped AEL Meta object
    return groupByAelMeta;
  }



  /**
   * Map aggregate fields.
   *
   * @param groupByMeta the group by meta
   * @param inRowMeta the in row meta
   * @param outRowMeta the out row meta
   * @return the list
   */
  protected static List<GroupByAggregateField> mapAggregateFields(final GroupByMeta groupByMeta,
      final RowMetaInterface inRowMeta, final RowMetaInterface outRowMeta) {

    // Predeclare aggregated fields
    List<GroupByAggregateField> aggregateFields = new ArrayList<>();

    // Schema of in/out rows
    final StructType inSchema = new StructTypeMapper(inRowMeta).schema();
    // Aggregate output names are resolved against the output row meta and subject names against
    // the input row meta. A name missing from its schema fails in mapPentahoSparkField.
    final StructType outSchema = new StructTypeMapper(outRowMeta).schema();

    // Loop through the aggregate fields and map them into a more concise structure for use when
    // building
    // the
    // SparkSQL Queries built from the supplied meta object.
    aggregateFields = IntStream.range(0, groupByMeta.getAggregateField().length)
        .mapToObj(i -> {
          // Create new aggregate field object to fill in
          GroupByAggregateField aggregateField = new GroupByAggregateField();

          // Get the name of the aggregate field to output matching data fields by name
          final String aggregateFieldName = groupByMeta.getAggregateField()[i];

          // Get the name of the subject field to subject data fields by name
          final String subjectFieldName = groupByMeta.getSubjectField()[i];

          // Get the user defined summary configuration value
          final String aggregateFieldConfigValue = groupByMeta.getValueField()[i];

          // Get aggregation type
          final int aggregateType = groupByMeta.getAggregateType()[i];

          // Set aggregate field
          aggregateField
              .setAggregateField(mapPentahoSparkField(aggregateFieldName, outSchema, outRowMeta));

          // Set subject field
          aggregateField.setSubjectField(mapPentahoSparkField(subjectFieldName, inSchema, inRowMeta));

          // Set aggregateFieldConfigValue
          aggregateField.setAggregateFieldConfgValue(aggregateFieldConfigValue);

          // Set aggregate type
          aggregateField.setAggregateType(
              GroupByAggregationTypeEnum.getGroupByAggregateTypeByGroupById(aggregateType));

          // This runs after the type is set because the changes depend on the type. The subject,
          // value and type arrays are read at the same index as the aggregate field array, so each
          // must be at least as long. Subject names are resolved for every aggregate, so each one
          // must exist in the input.
          aggregateField = makeTypeSpecificAggregateFieldModifications(aggregateField);

          // Return aggregate field
          return aggregateField;
        }).collect(Collectors.toList());

    // If all rows are passed through and line numbers are requested
    if (groupByMeta.passAllRows() && groupByMeta.isAddingLineNrInGroup()) {

      // Create new aggregate field object to fill in
      final GroupByAggregateField aggregateField = new GroupByAggregateField();

      // Get the name of the aggregate field to output matching data fields by name
      final String rowNumberAggregateFieldName = groupByMeta.getLineNrInGroupField();

      // Set aggregate field
      aggregateField
          .setAggregateField(
              mapPentahoSparkField(rowNumberAggregateFieldName, outSchema, outRowMeta));

      // Set values to null since user couldn't provide for this one type/don't pass these
      // parameters
      aggregateField.setSubjectField(null);
      // This field has no subject or config value, so the builder must render it without reading
      // them. It is appended after all user-defined aggregates, which makes it the last select
      // column. It is added only with pass-all-rows, the mode in which the builder wraps each
      // aggregate in a window clause and gives a value per row.
      aggregateField.setAggregateFieldConfgValue(null);

      // Set aggregate type
      aggregateField.setAggregateType(GroupByAggregationTypeEnum.TYPE_GROUP_ROW_NUMBER);

      // Add the "Line number" aggregate field to the list of fields to be processed
      aggregateFields.add(aggregateField);
    }

    // Return complete list of aggregate fields to process
    return aggregateFields;
  }


  /**
   * Make type specific aggregate field modifications.
   *
   * @param aggregateField the aggregate field to modify based on type specific requirements for
   *        SparkSQL formula creation
   * @return the aggregate field
   */
  protected static GroupByAggregateField makeTypeSpecificAggregateFieldModifications(
      GroupByAggregateField aggregateField) {

    // If aggregate type is percentile, take agg config value and divide it by 100 to meet contract
    // for percentile function in spark sql and also to convert from 0-100 based value which is
    // preferred by the interface which calls this method to the 0-1 based value that is required.
    if (aggregateField.getAggregateType().equals(GroupByAggregationTypeEnum.TYPE_GROUP_PERCENTILE)) {

      // If agg config value is not present, just return the agg field as is
      if (aggregateField.getAggregateFieldConfgValue() == null) {

        // A missing percentile value stays null and reaches the builder unchanged.
        return aggregateField;
      }

      // Try to parse the percent value to a double
      double percentValue;
      try {
        // Double.valueOf ignores surrounding whitespace and accepts forms like "95", "0.9" or
        // "1e2". Text it cannot parse is kept as is and later inserted verbatim into the query.
        percentValue = Double.valueOf(aggregateField.getAggregateFieldConfgValue());
      } catch (final NumberFormatException ex) {

        // If value isn't a double, just return the agg field as is
        return aggregateField;
      }

      // Divide if greater than 1
      if (percentValue > 1) {

        // Values above 1 are read as percentages: "95" becomes "0.95" and "100" becomes "1.0".
        // Values at or below 1 are kept as written, so "1" means the fraction 1.0, not one
        // percent, and "0.5" stays the median.
        aggregateField.setAggregateFieldConfgValue(Double.toString(percentValue / 100));
      }

    }

    // If aggregate type is Concat String, and value field is not null, and does not begin and end
    // with single tick marks ', pad concat value with extra single tick marks so they are returned
    // as
    // part of the output value
    if (aggregateField.getAggregateType()
        .equals(GroupByAggregationTypeEnum.TYPE_GROUP_CONCAT_STRING)) {

      // If agg config value is not present, just return the agg field as is
      if (aggregateField.getAggregateFieldConfgValue() == null) {

        return aggregateField;
      }

      // Text already wrapped in matching double or single quotes is left alone. A lone quote
      // character is not wrapped text, so "'" does not count as already quoted.
      if (aggregateField.getAggregateFieldConfgValue().length() > 1
          && ((aggregateField.getAggregateFieldConfgValue().startsWith("\"")
          && aggregateField.getAggregateFieldConfgValue().endsWith("\""))
          || (aggregateField.getAggregateFieldConfgValue().startsWith("'")
              && aggregateField.getAggregateFieldConfgValue().endsWith("'")))) {

        return aggregateField;
      }

      // The separator becomes a SQL string literal for the builder's second argument, so ", "
      // becomes "', '".
      aggregateField.setAggregateFieldConfgValue(
          "'" + String.valueOf(aggregateField.getAggregateFieldConfgValue()).replace("'", "\\'")
              + "'");
    }

    // return aggregate field modified as needed
    return aggregateField;

  }


  /**
   * Map Grouping Fields.
   *
   * @param groupByMeta the group by meta
   * @param inRowMeta the in row meta
   * @return the list of grouping fields
   */
  protected static List<PentahoSparkField> mapGroupingFields(final GroupByMeta groupByMeta,
      final RowMetaInterface inRowMeta) {

    // Predeclare list of grouping fields
    List<PentahoSparkField> groupingFields = new ArrayList<>();

    // Get the list of group fields defined by the user based on the input meta
    final String[] groupFieldNames = groupByMeta.getGroupField();

    // Create Spark schema from row
    final StructType schema = new StructTypeMapper(inRowMeta).schema();

    // Map the groups field list to PentahoSparkFields to match the table in which they are
    // referenced.
    groupingFields = Arrays.stream(groupFieldNames).map(fieldName -> {

      // Process additional information for field being mapped for use in SparkSQL formula creating
      // later in the process
      final PentahoSparkField pentahoSparkField =
          mapPentahoSparkField(fieldName, schema, inRowMeta);

      // Return completed grouping field
      return pentahoSparkField;
    }).collect(Collectors.toList());

    // return map
    return groupingFields;
  }


  /**
   * Map pentaho spark field.
   *
   * @param fieldName the field name
   * @param schema the spark schema
   * @param rowMeta the row meta
   * @return the pentaho spark field
   */
  protected static PentahoSparkField mapPentahoSparkField(final String fieldName,
      final StructType schema,
      final RowMetaInterface rowMeta) {
    // getFieldIndex returns a Scala Option, and get() throws NoSuchElementException when the exact
    // name is not in the schema. The same name is used for the unqualified column and the row meta
    // lookup.
    final PentahoSparkField pentahoSparkField = new PentahoSparkField();
    // Lookup the schema object for the relevant database field column referenced by the group by
    // field
    final DataType dataType = schema.fields()[(Integer) schema.getFieldIndex(fieldName).get()]
        .dataType();

    // Get the row reference for the table
    final Column column = functions.col(fieldName);

    // Lookup the corresponding entry from the row meta for the spark data type.
    final Field pentahoField = StructTypeMapper.fromField(fieldName, rowMeta);

    // Set field props for grouping field
    pentahoSparkField.setFieldName(fieldName);
    pentahoSparkField.setPentahoField(pentahoField);
    pentahoSparkField.setSparkSqlColumn(column);
    pentahoSparkField.setSparkSqlDataType(dataType);
    return pentahoSparkField;

  }


}
