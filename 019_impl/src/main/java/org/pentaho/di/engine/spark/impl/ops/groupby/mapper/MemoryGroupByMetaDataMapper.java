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
import org.pentaho.di.trans.steps.memgroupby.MemoryGroupByMeta;

/**
 * The Class MemoryGroupByMetaDataMapper.
 */
public class MemoryGroupByMetaDataMapper {

  /**
   * From pdi to AEL group by meta.
   *
   * @param groupByMeta the group by meta
   * @param inRowMeta the in row meta
   * @param outRowMeta the out row meta
   * @return the group by ael meta
   */
  public static GroupByAelMeta fromPdiToAelGroupByMeta(final MemoryGroupByMeta groupByMeta,
      final RowMetaInterface inRowMeta,
      final RowMetaInterface outRowMeta) {

    // Create new AEL meta
    final GroupByAelMeta groupByAelMeta = new GroupByAelMeta();

    // Set step name
    groupByAelMeta.setStepName(groupByMeta.getParentStepMeta().getName());

    // Set always return result row flag
    groupByAelMeta.setShouldAlwaysReturnResultRow(groupByMeta.isAlwaysGivingBackOneRow());

    // Default out of scope parameters
    groupByAelMeta.setShouldAddLineNumbersToEachRow(false);
    // Both are fixed to false, so the builder always emits GROUP BY when grouping fields exist and
    // never uses window clauses. No line-number aggregate is added, and the line-number field name
    // is never set.
    groupByAelMeta.setShouldIncludeAllRows(false);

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
  protected static List<GroupByAggregateField> mapAggregateFields(final MemoryGroupByMeta groupByMeta,
      final RowMetaInterface inRowMeta, final RowMetaInterface outRowMeta) {

    // Predeclare aggregated fields
    List<GroupByAggregateField> aggregateFields = new ArrayList<>();

    // Schema of in/out rows
    final StructType inSchema = new StructTypeMapper(inRowMeta).schema();
    // Aggregate output names resolve against the output schema and subject names against the input
    // schema. A missing name fails in mapPentahoSparkField.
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
              GroupByAggregationTypeEnum.getGroupByAggregateTypeByMemoryGroupById(aggregateType));

          // The type comes from the memory group-by id lookup, which is separate from the lookup
          // used for GroupByMeta ids. The value, subject and type arrays are read at the aggregate
          // array's index, so they must be at least as long.
          aggregateField = makeTypeSpecificAggregateFieldModifications(aggregateField);

          // Return aggregate field
          return aggregateField;
        }).collect(Collectors.toList());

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
      final GroupByAggregateField aggregateField) {

    // If aggregate type is percentile, take agg config value and divide it by 100 to meet contract
    // for percentile function in spark sql and also to convert from 0-100 based value which is
    // preferred by the interface which calls this method to the 0-1 based value that is required.
    if (aggregateField.getAggregateType().equals(GroupByAggregationTypeEnum.TYPE_GROUP_PERCENTILE)) {

      // If agg config value is not present, just return the agg field as is
      if (aggregateField.getAggregateFieldConfgValue() == null) {

        // With no percentile value, the field passes through unchanged.
        return aggregateField;
      }

      // Try to parse the percent value to a double
      double percentValue;
      try {
        // Whitespace-padded and exponent forms parse. Anything else is left as is for the builder
        // to insert verbatim.
        percentValue = Double.valueOf(aggregateField.getAggregateFieldConfgValue());
      } catch (final NumberFormatException ex) {

        // If value isn't a double, just return the agg field as is
        return aggregateField;
      }

      // Divide if greater than 1
      if (percentValue > 1) {

        // A value above 1 means a percentage, so "75" gives "0.75". "1" and below stay as written,
        // so "1" is the fraction 1.0.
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

      // Matching double or single quotes at both ends mean the value is already a literal. A
      // single quote character on its own is not a literal and gets wrapped.
      if (aggregateField.getAggregateFieldConfgValue().length() > 1
          && ((aggregateField.getAggregateFieldConfgValue().startsWith("\"")
          && aggregateField.getAggregateFieldConfgValue().endsWith("\""))
          || (aggregateField.getAggregateFieldConfgValue().startsWith("'")
              && aggregateField.getAggregateFieldConfgValue().endsWith("'")))) {

        return aggregateField;
      }

      // Wraps the separator as a SQL string literal, so "-" becomes "'-'". Inner single quotes are
      // escaped with a backslash.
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
  protected static List<PentahoSparkField> mapGroupingFields(final MemoryGroupByMeta groupByMeta,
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
    // get() on the Option from getFieldIndex throws NoSuchElementException for a name not in the
    // schema, since matching is by exact name. The same name is used for the row meta lookup and
    // the unqualified column.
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
