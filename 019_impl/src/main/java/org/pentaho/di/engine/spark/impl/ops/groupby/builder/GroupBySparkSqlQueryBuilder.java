package org.pentaho.di.engine.spark.impl.ops.groupby.builder;

import java.util.List;

import org.pentaho.di.engine.spark.api.PentahoSparkField;
import org.pentaho.di.engine.spark.impl.ops.groupby.model.GroupByAelMeta;
import org.pentaho.di.engine.spark.impl.ops.groupby.model.GroupByAggregateField;

/**
 * The Class GroupBySparkSqlQueryBuilder.
 * 
 * For an example of the format of the resulting generated SparkSQL String, see the following:
 * 
 * 
 * SELECT 
 *        A.column1, 
 *        A.column2, 
 *        cast( SUM( A.column3 ) AS double ) AS sum3, 
 *        cast( COUNT( DISTINCT A.column4 ) AS int ) AS count4
 * FROM inputtable A
 * GROUP BY 
 *        A.column1, 
 *        A.column2
 * ORDER BY 
 *        A.column1, 
 *        A.column2
 * 
 */
public class GroupBySparkSqlQueryBuilder {

  /** The Constant TABLE_ALIAS. */
  protected static final String TABLE_ALIAS = "A";

  /** The Constant FORMATTING_LEADING_SPACES_SQL_FIELD. */
  protected static final String FORMATTING_LEADING_SPACES_SQL_FIELD = "       ";

  /** The Constant FORMATTING_LEADING_SPACES_SQL_CLAUSE. */
  protected static final String FORMATTING_LEADING_SPACES_SQL_CLAUSE = "";

  /** The Constant TEXT_FIELD_SEPARATOR. */
  protected static final String TEXT_FIELD_SEPARATOR = ", ";

  /** The Constant TEXT_TABLE_ALIAS_SEPARATOR. */
  protected static final String TEXT_TABLE_ALIAS_SEPARATOR = ".";

  /** The Constant TEXT_NEWLINE_CHAR. */
  protected static final String TEXT_NEWLINE_CHAR = "\n";

  /** The Constant TEXT_OPEN_PAREN. */
  protected static final String TEXT_OPEN_PAREN = "(";

  /** The Constant TEXT_CLOSE_PAREN. */
  protected static final String TEXT_CLOSE_PAREN = ")";

  /** The Constant SQL_CLAUSE_SELECT. */
  protected static final String SQL_CLAUSE_SELECT = "SELECT";

  /** The Constant SQL_CLAUSE_FROM. */
  protected static final String SQL_CLAUSE_FROM = "FROM";

  /** The Constant SQL_CLAUSE_GROUP_BY. */
  protected static final String SQL_CLAUSE_GROUP_BY = "GROUP BY";

  /** The Constant SQL_CLAUSE_ORDER_BY. */
  protected static final String SQL_CLAUSE_ORDER_BY = "ORDER BY";

  /** The Constant SQL_CLAUSE_OVER. */
  protected static final String SQL_CLAUSE_OVER = "OVER";

  /** The Constant SQL_CLAUSE_PARTITION_BY. */
  protected static final String SQL_CLAUSE_PARTITION_BY = "PARTITION BY";

  /** The Constant SQL_CLAUSE_DISTINCT. */
  protected static final String SQL_CLAUSE_DISTINCT = "DISTINCT";

  /** The Constant SQL_CLAUSE_ALL_COLUMNS. */
  protected static final String SQL_CLAUSE_ALL_COLUMNS = "*";

  /** The Constant SQL_CLAUSE_CAST. */
  protected static final String SQL_CLAUSE_CAST = "cast";

  /** The Constant SQL_CLAUSE_AS. */
  protected static final String SQL_CLAUSE_AS = "AS";

  /** The Constant SQL_CLAUSE_CUMULATIVE_RESULTS. */
  protected static final String SQL_CLAUSE_CUMULATIVE_RESULTS =
      "ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW";

  /** The group by ael meta. */
  protected final GroupByAelMeta groupByAelMeta;

  /** The table name. */
  protected final String tableName;

  /**
   * Instantiates a new group by spark sql query builder.
   *
   * @param groupByAelMeta the group by ael meta
   * @param tableName the table name of the temporary view of the DataFrame we're performing group
   *        by operations on
   */
  private GroupBySparkSqlQueryBuilder(final GroupByAelMeta groupByAelMeta,
      final String tableName) {
    // Instances come only from init. The table name is appended verbatim after FROM and aliased as
    // A, so it must already be a name SparkSQL can resolve, such as the temporary view of the
    // input DataFrame.
    this.groupByAelMeta = groupByAelMeta;
    this.tableName = tableName;
  }


  /**
   * Creates a new query builder.
   *
   * @param groupByAelMeta the group by ael meta
   * @param tableName the table name
   * @return the group by spark sql query builder
   */
  public static GroupBySparkSqlQueryBuilder init(final GroupByAelMeta groupByAelMeta,
      final String tableName) {

    // Return new instance
    return new GroupBySparkSqlQueryBuilder(groupByAelMeta, tableName);

  }


  /**
   * Builds the group by spark sql query.
   *
   * @return the string built by the query builder based on the supplied group by ael meta
   */
  public String buildGroupBySparkSqlQuery() {

    // Create the string buffer to build the generated Sql Query string
    final StringBuilder queryStringBuilder = new StringBuilder();

    // Query broken down by sections due to conditional logic triggered by user parameters in some
    // parts
    final Boolean includeAllRows = this.groupByAelMeta.getShouldIncludeAllRows();

    // Add mandatory sections of the Sql Query String
    queryStringBuilder.append(buildSelectString(includeAllRows)).append(TEXT_NEWLINE_CHAR)
        .append(buildFromString()).append(TEXT_NEWLINE_CHAR);

    // Include Group By clause only when not including all rows and grouping fields are defined
    if (!includeAllRows && this.groupByAelMeta.hasGroupingFields()) {

      // Reached only with includeAllRows false, so buildGroupByString lists the grouping fields
      // rather than A.*. In include-all-rows mode the aggregates become window expressions, and a
      // GROUP BY would collapse the rows being passed through. With no grouping fields there is no
      // GROUP BY, so the aggregates run over the whole table.
      queryStringBuilder.append(buildGroupByString(includeAllRows)).append(TEXT_NEWLINE_CHAR);
    }

    // In all cases we want to "order by" the result if there are grouping fields but if "Include
    // All Rows"
    // in conjunction with "has grouping fields" is true, the "group by" clause must be absent in
    // order for
    // the "order by" to function correctly.
    if (this.groupByAelMeta.hasGroupingFields()) {

      // ORDER BY always lists the grouping fields, even in include-all-rows mode, because
      // buildOrderByString forces the override. It is the last section and gets no trailing
      // newline. With no grouping fields the query ends with the newline after FROM.
      queryStringBuilder.append(buildOrderByString(includeAllRows));
    }

    // Return the query string built
    return queryStringBuilder.toString();
  }


  /**
   * Builds the select string.
   *
   * @param includeAllRows the include all rows
   * @return the string builder
   */
  protected StringBuilder buildSelectString(final Boolean includeAllRows) {

    // Create the string buffer to build the generated Sql Query string
    final StringBuilder queryStringBuilder = new StringBuilder();

    // Append the SELECT keyword followed by the grouping fields and the aggregate expressions
    queryStringBuilder.append(FORMATTING_LEADING_SPACES_SQL_CLAUSE).append(SQL_CLAUSE_SELECT + " ")
        .append(buildGroupFieldsString(this.groupByAelMeta.getGroupingFields(), includeAllRows))
        .append(buildAggregateFieldsString(this.groupByAelMeta.getGroupingFields(),
            this.groupByAelMeta.getAggregateFields(), this.groupByAelMeta.hasGroupingFields(),
            includeAllRows));


    // Return the string builder with the "Select" section of the SparkSql Query string appended
    return queryStringBuilder;
  }


  /**
   * Builds the group fields string.
   *
   * @param groupingFields the grouping fields
   * @param includeAllRows the include all rows
   * @return the string builder
   */
  protected StringBuilder buildGroupFieldsString(final List<PentahoSparkField> groupingFields,
      final Boolean includeAllRows) { // Delegate to primary

    // Delegate call and return result
    return buildGroupFieldsString(groupingFields, includeAllRows, false, false);
  }


  /**
   * Builds the group fields string.
   *
   * @param groupingFields the grouping fields
   * @param includeAllRowsFlag the include all rows flag
   * @param returnGroupFieldsOverride the return group fields override
   * @param singleLine the single line
   * @return the string builder
   */
  protected StringBuilder buildGroupFieldsString(final List<PentahoSparkField> groupingFields,
      final Boolean includeAllRowsFlag, final Boolean returnGroupFieldsOverride,
      final Boolean singleLine) {

    // Create the string buffer to build the generated Sql Query string
    final StringBuilder queryStringBuilder = new StringBuilder();

    // Add the group key field list if not in "include all rows" mode
    if (!includeAllRowsFlag || returnGroupFieldsOverride) {

      // Append first element (this is necessary because we don't know if that next element should be
      // prefixed by
      // a comma unless it knows it is not the first element.
      groupingFields.stream().findFirst().ifPresent(groupingField -> {

        // For each loop through the list of grouping fields, appending them to the string buffer
        // and adding formatting, depending on their position.
        queryStringBuilder.append(singleLine ? FORMATTING_LEADING_SPACES_SQL_CLAUSE : TEXT_NEWLINE_CHAR).append(singleLine ? FORMATTING_LEADING_SPACES_SQL_CLAUSE : FORMATTING_LEADING_SPACES_SQL_FIELD)
        .append(TABLE_ALIAS).append(TEXT_TABLE_ALIAS_SEPARATOR).append(groupingField.getFieldName());
      });

      // Process all the remaining fields after the first
      groupingFields.stream().skip(1).forEach(groupingField -> {
        // For each loop through the list of grouping fields, appending them to the string buffer
        // and adding formatting, depending on their position.
        queryStringBuilder.append(TEXT_FIELD_SEPARATOR).append(singleLine ? FORMATTING_LEADING_SPACES_SQL_CLAUSE : TEXT_NEWLINE_CHAR)
        .append(singleLine ? FORMATTING_LEADING_SPACES_SQL_CLAUSE : FORMATTING_LEADING_SPACES_SQL_FIELD).append(TABLE_ALIAS).append(TEXT_TABLE_ALIAS_SEPARATOR).append(groupingField.getFieldName());
      });

    // if we're using "Include All Rows", we don't use the group by field list, but instead
    // reference
      // the entire input data set ("A.*" actually)
    } else {

      // Add wildcard literal preceded by the standard table alias reference for the input data set.
      if (includeAllRowsFlag) {
        // Only reached with includeAllRowsFlag true and no override, so the select list starts
        // with every input column: "\n       A.*" in multi-line form and "A.*" in single-line
        // form. For comparison, grouping fields c1 and c2 give "\n       A.c1, \n       A.c2" in
        // multi-line form and "A.c1, A.c2" in single-line form.
        queryStringBuilder.append(singleLine ? FORMATTING_LEADING_SPACES_SQL_CLAUSE : TEXT_NEWLINE_CHAR).append(singleLine ? FORMATTING_LEADING_SPACES_SQL_CLAUSE : FORMATTING_LEADING_SPACES_SQL_FIELD).append(TABLE_ALIAS).append(TEXT_TABLE_ALIAS_SEPARATOR)
        .append(SQL_CLAUSE_ALL_COLUMNS);
      }
    }

    // Return the string builder with the group fields section appended
    return queryStringBuilder;

  }


  /**
   * Builds the aggregate fields string.
   *
   * @param groupingFields the grouping fields
   * @param aggregateFields the aggregate fields
   * @param hasGroupFields the has group fields
   * @param includeAllRows the include all rows
   * @return the string builder
   */
  protected StringBuilder buildAggregateFieldsString(final List<PentahoSparkField> groupingFields,
      final List<GroupByAggregateField> aggregateFields, final Boolean hasGroupFields,
      final Boolean includeAllRows) {

    // Create the string buffer to build the generated Sql Query String
    final StringBuilder queryStringBuilder = new StringBuilder();

    // Precompiled grouping fields string for use in the window clause when including all rows
    final String groupingFieldsStringSingleLine =
        includeAllRows ? buildGroupFieldsString(groupingFields, includeAllRows, true, true)
            .toString() : null;

    // Process the first aggregate field, required for formatting
    aggregateFields.stream().findFirst().ifPresent(aggregateField -> {
      // For each loop through the list of aggregate fields, appending them to the string buffer and
      // adding
      // formatting
      queryStringBuilder.append(hasGroupFields || includeAllRows ? TEXT_FIELD_SEPARATOR : "").append(TEXT_NEWLINE_CHAR)
          .append(FORMATTING_LEADING_SPACES_SQL_FIELD).append(buildAggreagteFieldExpression(aggregateField,
              groupingFieldsStringSingleLine, includeAllRows));
    });

    // Process the remaining aggregate fields (those other than the first)
    aggregateFields.stream().skip(1).forEach(aggregateField -> {
      // For each loop through the list of aggregate fields, appending them to the string buffer and
      // adding
      // formatting
      queryStringBuilder.append(TEXT_FIELD_SEPARATOR).append(TEXT_NEWLINE_CHAR)
      .append(FORMATTING_LEADING_SPACES_SQL_FIELD).append(buildAggreagteFieldExpression(aggregateField, groupingFieldsStringSingleLine, includeAllRows));
    });

    // Return the string builder with the aggregate fields section appended
    return queryStringBuilder;
  }


  /**
   * Builds the aggreagte field expression.
   *
   * @param aggregateField the aggregate field
   * @param groupingFieldsStringSingleLine the grouping fields string single line
   * @param includeAllRows the include all rows
   * @return the string builder
   */
  protected StringBuilder buildAggreagteFieldExpression(final GroupByAggregateField aggregateField,
      final String groupingFieldsStringSingleLine, final Boolean includeAllRows) {

    // Create the string buffer to build the generated Sql Query String
    final StringBuilder queryStringBuilder = new StringBuilder();

    // Add syntax to make the literal "cast" function wrap the entire agg function/As clause
    queryStringBuilder.append(SQL_CLAUSE_CAST).append(TEXT_OPEN_PAREN)
        .append(" ")
        .append(aggregateField.getAggregateType().getSqlAggFunctionName())
        .append(TEXT_OPEN_PAREN).append(" ");

    // If the aggregate function takes one or more parameters...
    if (aggregateField.getAggregateType().getSqlAggFunctionNumOfParameters() > 0) {

      // Include the Distinct keyword if specified for the aggregate type
      if (aggregateField.getAggregateType().getIsSqlAggFunctionDistinct()) {
        // DISTINCT goes inside the function parentheses, ahead of the argument, for example "cast(
        // COUNT( DISTINCT A.c4 ) AS int ) AS count4".
        queryStringBuilder.append(SQL_CLAUSE_DISTINCT).append(" ");
      }

      // First parameter should be subject field of agg function which defaults to all columns or is
      // optionally
      // specified.
      if (aggregateField.getAggregateType().getDoesSqlAggOperateOnAllColumns()) {
        // The star is unqualified, giving "COUNT( * )". The subject field is not read on this
        // path.
        queryStringBuilder.append(SQL_CLAUSE_ALL_COLUMNS);
      } else {
        // getSubjectField() must be non-null here. An aggregate without a subject field, such as
        // the line-number field the mapper adds, therefore has to take the star path or have no
        // parameters. The name is appended unquoted.
        queryStringBuilder.append(TABLE_ALIAS).append(TEXT_TABLE_ALIAS_SEPARATOR)
        .append(aggregateField.getSubjectField().getFieldName());
      }

      // Include section below if the agg function takes more than one parameter
      if (aggregateField.getAggregateType().getSqlAggFunctionNumOfParameters() > 1) {

        // If present, second parameter should be value specified by the user as part of the
        // definition
        // of the aggregate type for the current aggregate field.
        // This could also an agg value calculated from the parameters (i.e. average weight)
        // depending on the typeof function it is.
        queryStringBuilder.append(TEXT_FIELD_SEPARATOR).append(" ")
        .append(aggregateField.getAggregateType()
            .getAggregateConfigValue(aggregateField.getAggregateFieldConfgValue()));
      }
    }

    // Take care of any closing parens (paren counters could be implemented but this isn't really
    // tokenized parsing, and should be ok without it)
    queryStringBuilder.append(" ").append(TEXT_CLOSE_PAREN);

    // When including all rows, the aggregate is computed "OVER" a window "PARTITION BY" the
    // grouping fields and ordered by them; cumulative aggregate types additionally limit the
    // frame to the rows up to the current one.
    if (includeAllRows) {
      // groupingFieldsStringSingleLine is non-null only when includeAllRows is true, which is the
      // only case that reads it. For grouping fields c1 and c2 this appends " OVER ( PARTITION BY
      // A.c1, A.c2 ORDER BY A.c1, A.c2 )". That keeps one result row per input row, and each row
      // carries its group's aggregate. After the optional window, the expression is closed with
      // the Spark type name of the output field and aliased to that field's name.
      // Without grouping fields the whole table is the window, ordered by a constant.
      final boolean partitioned = !groupingFieldsStringSingleLine.isEmpty();
      queryStringBuilder.append(" ")
      .append(GroupBySparkSqlQueryBuilder.SQL_CLAUSE_OVER)
      .append(" ").append(TEXT_OPEN_PAREN)
      .append(" ")
      .append(partitioned ? SQL_CLAUSE_PARTITION_BY + " " + groupingFieldsStringSingleLine + " " : "")
      .append(SQL_CLAUSE_ORDER_BY).append(" ")
      .append(partitioned ? groupingFieldsStringSingleLine : "1");

      // With ORDER BY and no explicit frame, SQL uses RANGE BETWEEN UNBOUNDED PRECEDING AND
      // CURRENT ROW. Because the ordering keys equal the partition keys, all rows of a group are
      // peers, so every row would get the group total. The ROWS frame instead makes cumulative
      // types produce running values, one row at a time.
      if (aggregateField.getAggregateType().isSqlAggFunctionCumulative()) {
        queryStringBuilder.append(" ")
        .append(SQL_CLAUSE_CUMULATIVE_RESULTS);
      }

      // Add closing paren for "Over" before As clause
      queryStringBuilder.append(" ").append(TEXT_CLOSE_PAREN);
    }

    // Add the cast target type and the select column "AS" clause definition to result in query
    // result column named as desired
    queryStringBuilder.append(" ").append(SQL_CLAUSE_AS)
        .append(" ")
        .append(aggregateField.getAggregateField().getSparkSqlDataType().typeName())
        .append(" ").append(TEXT_CLOSE_PAREN)
        .append(" ").append(SQL_CLAUSE_AS)
        .append(" ")
        .append(aggregateField.getAggregateField().getFieldName());

    // Return the string builder with the appended aggregate expression
    return queryStringBuilder;
  }


  /**
   * Builds the from string.
   *
   * @return the string builder
   */
  protected StringBuilder buildFromString() {

    // Create the string buffer to build the generated Sql Query string
    final StringBuilder queryStringBuilder = new StringBuilder();

    // Add the FROM clause referencing the table with its alias
    queryStringBuilder.append(FORMATTING_LEADING_SPACES_SQL_CLAUSE)
    .append(SQL_CLAUSE_FROM + " " + tableName)
        .append(" " + TABLE_ALIAS);

    // Return the string builder with the append
    return queryStringBuilder;
  }


  /**
   * Builds the group by string.
   *
   * @param includeAllRows the include all rows
   * @return the string builder
   */
  protected StringBuilder buildGroupByString(final Boolean includeAllRows) {

    // Create the string buffer to build the generated Sql String
    final StringBuilder queryStringBuilder = new StringBuilder();

    // Add syntax to make literal "Group By" clause followed by list of grouping fields and return
    queryStringBuilder.append(FORMATTING_LEADING_SPACES_SQL_CLAUSE).append(SQL_CLAUSE_GROUP_BY)
        .append(" ")
        .append(buildGroupFieldsString(this.groupByAelMeta.getGroupingFields(), includeAllRows));

    // The result looks like "GROUP BY \n       A.column1, \n       A.column2". The caller adds the
    // newline that follows.
    return queryStringBuilder;
  }

  /**
   * Builds the order by string.
   *
   * @param includeAllRows the include all rows
   * @return the string builder
   */
  protected StringBuilder buildOrderByString(final Boolean includeAllRows) {

    // Create the string buffer to build the generated Sql String
    final StringBuilder queryStringBuilder = new StringBuilder();

    // Add syntax to make literal "Order By" clause followed by list of grouping fields and return
    queryStringBuilder.append(FORMATTING_LEADING_SPACES_SQL_CLAUSE)
        .append(SQL_CLAUSE_ORDER_BY).append(" ").append(buildGroupFieldsString(
            this.groupByAelMeta.getGroupingFields(), includeAllRows, true, false));

    // Passing the override in multi-line form lists the grouping fields instead of A.*, even when
    // includeAllRows is true.
    return queryStringBuilder;
  }

}
