/*
 * Lists the aggregation types a group-by can use and how each maps to a Spark SQL aggregate. Each
 * constant carries two numeric ids, a code passed into validation messages, the SQL function name
 * and an optional user-defined aggregate class. It also carries a parameter count with an optional
 * default second argument, plus flags for distinct, cumulative and all-column counting. The
 * validator reads isAggregateConfigValueRequired and isSqlAggFunctionCumulative, and
 * GroupByAelMeta uses COUNT_DISTINCT to split its aggregates.
 */
package org.pentaho.di.engine.spark.impl.ops.groupby.model;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.pentaho.di.engine.spark.impl.functions.sql.functions.ConcatStringUDAggregateFunction;
import org.pentaho.di.engine.spark.impl.functions.sql.functions.FirstUDAggregateFunction;
import org.pentaho.di.engine.spark.impl.functions.sql.functions.LastValueUDAggregateFunction;

public enum GroupByAggregationTypeEnum {
  TYPE_GROUP_NONE(0, 0, "-", "-", null, 1, null, false, false, false ),
  TYPE_GROUP_SUM(1, 1, "SUM", "sum", null, 1, null, false, false, false ),
  TYPE_GROUP_AVERAGE(2, 2, "AVERAGE", "avg", null, 1, null, false, false, false ),
  /**
   * MEDIAN is percentile with a fixed default of 0.5, whereas PERCENTILE has no default and so
   * needs a config value.
   */
  TYPE_GROUP_MEDIAN(3, 3, "MEDIAN", "percentile", null, 2, "0.5", false, false, false ),
  TYPE_GROUP_PERCENTILE(4, 4, "PERCENTILE", "percentile", null, 2, null, false, false, false ),
  TYPE_GROUP_MIN(5, 5, "MIN", "min", null, 1, null, false, false, false ),
  TYPE_GROUP_MAX(6, 6, "MAX", "max", null, 1, null, false, false, false ),
  TYPE_GROUP_COUNT_ALL(7, 7, "COUNT_ALL", "count", null, 1, null, false, false, false ),
  /**
   * CONCAT_COMMA and CONCAT_STRING share one function and class. The first has a default
   * separator; the second has none and needs a config value.
   */
  TYPE_GROUP_CONCAT_COMMA(8, 8, "CONCAT_COMMA", "concatenateStringValues", ConcatStringUDAggregateFunction.class, 2, "', '", false, false, false ),
  /**
   * The four FIRST/LAST variants reuse two classes and differ in the default second argument,
   * "true" or "false".
   */
  TYPE_GROUP_FIRST(9, 9, "FIRST", "firstValue", FirstUDAggregateFunction.class, 2, "true", false, false, false ),
  TYPE_GROUP_LAST(10, 10, "LAST", "lastValue", LastValueUDAggregateFunction.class, 2, "true", false, false, false ),
  TYPE_GROUP_FIRST_INCL_NULL(11, 11, "FIRST_INCL_NULL", "firstNonNullValue", FirstUDAggregateFunction.class, 2,"false", false, false, false ),
  TYPE_GROUP_LAST_INCL_NULL(12, 12, "LAST_INCL_NULL", "lastNonNullValue", LastValueUDAggregateFunction.class, 2,"false", false, false, false ),
  /**
   * The cumulative types have -1 as their second id. From STD_DEV on, the two ids differ by two,
   * e.g. 15 and 13.
   */
  TYPE_GROUP_CUMULATIVE_SUM(13, -1, "CUM_SUM", "sum", null, 1, null, false, true, false ),
  TYPE_GROUP_CUMULATIVE_AVERAGE(14, -1, "CUM_AVG", "avg", null, 1, null, false, true, false ),
  TYPE_GROUP_STANDARD_DEVIATION(15, 13, "STD_DEV", "stddev", null, 1, null, false, false, false ),
  TYPE_GROUP_CONCAT_STRING(16, 14, "CONCAT_STRING", "concatenateStringValues", ConcatStringUDAggregateFunction.class, 2, null, false, false, false ),
  /**
   * Only this constant sets the distinct flag and only COUNT_ANY sets the all-columns flag; all
   * three counts use the SQL count function.
   */
  TYPE_GROUP_COUNT_DISTINCT(17, 15, "COUNT_DISTINCT", "count", null, 1, null, true, false, false ),
  TYPE_GROUP_COUNT_ANY(18, 16, "COUNT_ANY", "count", null, 1, null, false, false, true ),
  /**
   * ROW_NUMBER declares no parameters and has no second id either.
   */
  TYPE_GROUP_ROW_NUMBER(19, -1, "ROW_NUMBER", "row_number", null, 0, null, false, false, false );

  private final int groupById;
  private final int memoryGroupById;
  private final String code;

  private final String sqlAggFunctionName;
  /**
   * Non-null only for types backed by a user-defined aggregate class; isCustomUdaFunction tests
   * exactly this.
   */
  private final Class sqlAggFunctionUserDefinedClass;
  private final int sqlAggFunctionNumOfParameters;
  /**
   * Default second argument; null when the type has none.
   */
  private final String sqlAggFunction2ndParameterValue;
  private final Boolean isSqlAggFunctionDistinct;
  private final Boolean isSqlAggFunctionCumulative;
  private final Boolean doesSqlAggOperateOnAllColumns;


  GroupByAggregationTypeEnum( int groupById, int memoryGroupById, String code, String sqlAggFunctionName, Class sqlAggFunctionUserDefinedClass,
                              int sqlAggFunctionNumOfParameters, String sqlAggFunction2ndParameterDefaultValue,
                              Boolean isSqlAggFunctionDistinct, Boolean isSqlAggFunctionCumulative, Boolean doesSqlAggOperateOnAllColumns ) {
    this.groupById = groupById;
    this.memoryGroupById = memoryGroupById;
    this.code = code;
    this.sqlAggFunctionName = sqlAggFunctionName;
    this.sqlAggFunctionNumOfParameters = sqlAggFunctionNumOfParameters;
    this.sqlAggFunction2ndParameterValue = sqlAggFunction2ndParameterDefaultValue;
    this.doesSqlAggOperateOnAllColumns = doesSqlAggOperateOnAllColumns;
    this.isSqlAggFunctionDistinct = isSqlAggFunctionDistinct;
    this.isSqlAggFunctionCumulative = isSqlAggFunctionCumulative;
    this.sqlAggFunctionUserDefinedClass = sqlAggFunctionUserDefinedClass;
  }

  /**
   * Ids outside 0 to 18 give null at once. An id in range is matched by a linear scan of values():
   * for example, 13 gives TYPE_GROUP_CUMULATIVE_SUM.
   */
  public static GroupByAggregationTypeEnum getGroupByAggregateTypeByGroupById(int typeGroupId) {
    if (typeGroupId < 0 || typeGroupId > 18) {
      return null;
    }

    for (GroupByAggregationTypeEnum groupByAggType : GroupByAggregationTypeEnum.values()) {
      if (groupByAggType.getGroupById() == typeGroupId) {
        return groupByAggType;
      }
    }

    return null;
  }

  /**
   * Same range test and scan, applied to the second id: 13 gives TYPE_GROUP_STANDARD_DEVIATION,
   * and -1 is refused before the scan, so the cumulative types and ROW_NUMBER are never returned
   * here.
   */
  public static GroupByAggregationTypeEnum getGroupByAggregateTypeByMemoryGroupById(int typeGroupId) {
    if (typeGroupId < 0 || typeGroupId > 18) {
      return null;
    }

    for (GroupByAggregationTypeEnum groupByAggType : GroupByAggregationTypeEnum.values()) {
      if (groupByAggType.getMemoryGroupById() == typeGroupId) {
        return groupByAggType;
      }
    }

    return null;
  }

  /**
   * Yields the six constants that have a user-defined class, in declaration order: the two CONCAT
   * types and the four FIRST/LAST types.
   */
  public static List<GroupByAggregationTypeEnum> getAllAggregateTypesWithCustomUdaFunction() {
    return Arrays.stream(GroupByAggregationTypeEnum.values())
      .filter(enumValue -> enumValue.isCustomUdaFunction())
      .collect(Collectors.toList());
  }

  /**
   * True only for PERCENTILE and CONCAT_STRING, which take two parameters and have no default.
   * MEDIAN also takes two parameters, but its default "0.5" makes this false.
   */
  public boolean isAggregateConfigValueRequired() {
    return sqlAggFunctionNumOfParameters > 1
      && (this.sqlAggFunction2ndParameterValue == null
            || this.sqlAggFunction2ndParameterValue.isEmpty());
  }

  /**
   * Prefers the caller's value when it is non-empty, otherwise the default: MEDIAN with "" gives
   * "0.5", CONCAT_COMMA with "';'" gives "';'", and PERCENTILE with "" gives null.
   */
  public String getAggregateConfigValue(String aggregateConfigValue) {
    return aggregateConfigValue != null && !aggregateConfigValue.isEmpty()
      ? aggregateConfigValue
      : this.sqlAggFunction2ndParameterValue;
  }

  public boolean isCustomUdaFunction() {
    return this.getSqlAggFunctionUserDefinedClass() != null;
  }

  public int getGroupById() {
    return groupById;
  }

  public String getCode() {
    return code;
  }

  public String getSqlAggFunctionName() {
    return sqlAggFunctionName;
  }

  public Boolean getIsSqlAggFunctionDistinct() {
    return isSqlAggFunctionDistinct;
  }

  public int getSqlAggFunctionNumOfParameters() {
    return sqlAggFunctionNumOfParameters;
  }

  public String getSqlAggFunction2ndParameterValue() {
    return sqlAggFunction2ndParameterValue;
  }

  public Boolean getDoesSqlAggOperateOnAllColumns() {
    return doesSqlAggOperateOnAllColumns;
  }

  public Class getSqlAggFunctionUserDefinedClass() {
    return sqlAggFunctionUserDefinedClass;
  }

  public Boolean isSqlAggFunctionDistinct() { return isSqlAggFunctionDistinct; }

  public Boolean isSqlAggFunctionCumulative() { return isSqlAggFunctionCumulative; }

  public int getMemoryGroupById() {
    return memoryGroupById;
  }

}
