package org.pentaho.di.engine.spark.impl.ops.uniquerows.builder;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.engine.spark.api.Field;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsAelMeta;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsCompareField;

/**
 * Builds the Spark SQL queries used to perform unique rows functionality in Spark
 *
 */
public class UniqueRowsSparkSqlBuilder {

  // private instance variables
  // (these are final)
  // (these will be set during construction)
  // ==========================================================================
  private final UniqueRowsAelMeta uniqueRowsAelMeta;
  /**
   * Name the input DataFrame is registered under. The inner query selects FROM this name, so it
   * must match the registration in initializeSqlBuilder.
   */
  private final String inputTableName;
  /**
   * These fields are listed in both the outer and the inner SELECT. They are also the partition
   * keys when the meta has no compare fields.
   */
  private final List<Field> inRowFields;

  // private instance variables
  // (these are not final)
  // (these will be initialized in constructor)
  // ==========================================================================
  private Dataset<Row> inputRowsDataFrame;
  /**
   * Keeps the temp table from being registered twice and the ignore-case columns from being added
   * twice.
   */
  private boolean isSqlBuilderInitialized;

  // constant strings
  // ==========================================================================
  private static final String TABLE_ALIAS = "A";

  /**
   * Whitespace only: it shapes the layout of the generated SQL, not its meaning.
   */
  private static final String FORMATTING_LEADING_SPACES_SQL_FIELD = "       ";
  private static final String FORMATTING_LEADING_SPACES_SQL_FIELD_JOIN = "               ";
  private static final String FORMATTING_LEADING_SPACES_SQL_CLAUSE = "";
  private static final String FORMATTING_LEADING_SPACES_SQL_CLAUSE_JOIN = "           ";

  private static final String TEXT_FIELD_SEPARATOR = ", ";
  private static final String TEXT_NEWLINE_CHAR = "\n";
  private static final String TEXT_OPEN_PAREN = "(";
  private static final String TEXT_CLOSE_PAREN = ")";

  private final static String SQL_CLAUSE_SELECT = "SELECT";
  private final static String SQL_CLAUSE_FROM = "FROM";
  private final static String SQL_CLAUSE_WHERE = "WHERE";
  private final static String SQL_CLAUSE_ORDER_BY = "ORDER BY";
  private final static String SQL_CLAUSE_OVER = "OVER";
  private final static String SQL_CLAUSE_PARTITION_BY = "PARTITION BY";
  private final static String SQL_CLAUSE_ALL_COLUMNS = "*";
  private final static String SQL_CLAUSE_COUNT = "count";
  private final static String SQL_CLAUSE_ROW_NUMBER = "row_number";

  /**
   * Alias of the row_number column. The outer WHERE reads it as A.rowNumber, so both uses must
   * keep this constant.
   */
  private final static String SQL_FIELD_NAME_ROW_NUMBER = "rowNumber";

  // constructors
  // ==========================================================================
  private UniqueRowsSparkSqlBuilder(UniqueRowsAelMeta uniqueRowsAelMeta, String inputTableName, List<Field> inRowFields, Dataset<Row> inputRowsDataFrame) {
    this.isSqlBuilderInitialized = false;

    this.uniqueRowsAelMeta = uniqueRowsAelMeta;

    this.inputTableName = inputTableName;

    this.inRowFields = inRowFields;

    this.inputRowsDataFrame = inputRowsDataFrame;

    // Runs in the constructor, so the temp table and the added ignore-case columns exist before
    // this instance builds any query that names inputTableName.
    initializeSqlBuilder();
  }

  /**
   * Initialize sql builder. This will make the input rows data frame available for querying via sql
   */
  private void initializeSqlBuilder() {
    List<UniqueRowsCompareField> caseInsensitiveFields = null;

    StructType inputRowsSchema = null;
    DataType fromDataType = null;
    Column fromColumn = null;
    Column toColumn = null;

    if (isSqlBuilderInitialized) {
      // already initialized
      return;
    }

    // Each case-insensitive compare field gets a column named by getFieldNameCase. Partitioning
    // uses the upper-cased value while the original column keeps its case in the output.
    if (uniqueRowsAelMeta.hasIgnoreCaseFields()){
      inputRowsSchema = inputRowsDataFrame.schema();
      caseInsensitiveFields = buildIgnoreCaseColumnNames();
      assert (caseInsensitiveFields!=null);

      for (UniqueRowsCompareField field : caseInsensitiveFields) {
        fromColumn = functions.col(field.getCompareField().getFieldName());

        // getFieldIndex returns a Scala Option, and get() throws if the compare field is not in
        // the input schema.
        fromDataType = inputRowsSchema.fields()[(Integer) inputRowsSchema.getFieldIndex(field.getCompareField().getFieldName()).get()].dataType();

        // only string columns are upper-cased, other types are compared as is
        if(DataTypes.StringType.equals(fromDataType))
          toColumn = functions.upper(fromColumn);
        else
          toColumn = fromColumn;

        // withColumn replaces a column that already has this name; otherwise it appends one.
        inputRowsDataFrame = inputRowsDataFrame.withColumn(field.getFieldNameCase(), toColumn);
      }
    }

    // Registered after the loop so the temp table includes the added columns that the partition
    // clause refers to.
    inputRowsDataFrame.registerTempTable(inputTableName);

    isSqlBuilderInitialized = true;
  }

  // public static methods
  // ==========================================================================
  public static UniqueRowsSparkSqlBuilder init(UniqueRowsAelMeta uniqueRowsAelMeta, String inputTableName, List<Field> inRowFields,
                                               Dataset<Row> inputRowsDataFrame) {
    // This is the only way to construct the builder. Each call registers the DataFrame again under
    // inputTableName, replacing any earlier table of that name.
    return new UniqueRowsSparkSqlBuilder(uniqueRowsAelMeta, inputTableName, inRowFields, inputRowsDataFrame);
  }

  // public methods
  // ==========================================================================
  public String buildUniqueRowsSparkSqlQuery(boolean isSqlForRejectedRows) {
    // Builds an outer SELECT over the windowed inner query, filtered on row number. With
    // isSqlForRejectedRows true it returns the duplicates instead of the first row of each group.
    StringBuilder queryStringBuilder = new StringBuilder();

    queryStringBuilder.append(buildSelectString(true)).append(TEXT_NEWLINE_CHAR).append(SQL_CLAUSE_FROM).append(TEXT_NEWLINE_CHAR).append(buildSubSelectString()).append(TEXT_NEWLINE_CHAR)
            .append(buildWhereString(isSqlForRejectedRows));

    return queryStringBuilder.toString();
  }

  // private methods
  // ==========================================================================
  /*
   * This should produce this below for default situation (i.e. no case insensitive fields, no counter col)
   * 
   * ###
   * 
   * 
   * SELECT fieldName1, fieldName2
   * 
   * FROM
   *
   * (  SELECT fieldName1, fieldName2
   *
   * , row_number() OVER ( PARTITION BY fieldName1, fieldName2 ORDER BY fieldName1, fieldName2 ) rowNumber
   * FROM IN_ROWS_TABLE ) A
   * 
   * WHERE A.rowNumber = 1
   * 
   * ###
   */
  private StringBuilder buildSelectString(boolean isOuterSelect) {
    StringBuilder queryStringBuilder = new StringBuilder();

    queryStringBuilder.append(FORMATTING_LEADING_SPACES_SQL_CLAUSE).append(SQL_CLAUSE_SELECT + " ").append(buildAllInputFields(false));

    if (uniqueRowsAelMeta.isAddCounterToOputut()) {
      // The outer select names the counter only by its alias; the inner select computes it with
      // the window expression.
      if (isOuterSelect) {
        queryStringBuilder.append(TEXT_FIELD_SEPARATOR).append(TEXT_NEWLINE_CHAR).append(FORMATTING_LEADING_SPACES_SQL_FIELD).append(uniqueRowsAelMeta.getCounterField());
      } else {
        queryStringBuilder.append(buildCounterField());
      }
    }

    // for 'select' outer SQL section of the query, do not repeat original string field name, we already have '<someOrig><newCol>' field just need to select
    if (uniqueRowsAelMeta.hasIgnoreCaseFields() && !isOuterSelect) {
      queryStringBuilder.append(buildIgnoreCaseFields());
    }

    return queryStringBuilder;
  }

  /**
   * With singleLine false, a newline and indent go before every field, the first included. With
   * true the result is "a, b, c", as the partition clause needs.
   */
  private StringBuilder buildAllInputFields(boolean singleLine) {
    StringBuilder queryStringBuilder = new StringBuilder();

    IntStream.range(0, inRowFields.size()).forEach(i -> {
      Field field = inRowFields.get(i);
      queryStringBuilder.append(i == 0 ? "" : TEXT_FIELD_SEPARATOR).append(singleLine ? "" : TEXT_NEWLINE_CHAR).append(singleLine ? "" : FORMATTING_LEADING_SPACES_SQL_FIELD_JOIN)
          .append(field.getName());
    });

    return queryStringBuilder;
  }

  /**
   * Every entry starts with a separator, so this must follow at least one field already in the
   * SELECT.
   */
  private StringBuilder buildIgnoreCaseFields() {
    StringBuilder queryStringBuilder = new StringBuilder();

    uniqueRowsAelMeta.getCompareFields().stream().filter(UniqueRowsCompareField::isIgnoreCase).forEach(compareField -> {
      queryStringBuilder.append(TEXT_FIELD_SEPARATOR).append(TEXT_NEWLINE_CHAR).append(FORMATTING_LEADING_SPACES_SQL_FIELD).append(compareField.getFieldNameCase());
    });

    return queryStringBuilder;
  }

  /*
   * eventually this should result in something like the following:
   * ########
   * , count(*) OVER ( PARTITION BY customername, age, country, state ORDER BY customername, age, country, state) cnt
   * ########
   */
  private StringBuilder buildCounterField() {
    // ORDER BY uses the same keys as PARTITION BY, so every row of a group ties. The default frame
    // then covers the whole group and each row gets the group size: three identical rows all get
    // 3.
    StringBuilder queryStringBuilder = new StringBuilder();
    StringBuilder partitionFields = buildPartitionFields();

    queryStringBuilder.append(TEXT_FIELD_SEPARATOR).append(TEXT_NEWLINE_CHAR).append(FORMATTING_LEADING_SPACES_SQL_FIELD).append(SQL_CLAUSE_COUNT).append(TEXT_OPEN_PAREN)
        .append(SQL_CLAUSE_ALL_COLUMNS).append(TEXT_CLOSE_PAREN).append(" ").append(SQL_CLAUSE_OVER).append(" ").append(TEXT_OPEN_PAREN).append(" ").append(SQL_CLAUSE_PARTITION_BY)
        .append(" ").append(partitionFields).append(" ").append(SQL_CLAUSE_ORDER_BY).append(" ").append(partitionFields).append(TEXT_CLOSE_PAREN).append(" ")
        .append(uniqueRowsAelMeta.getCounterField());

    return queryStringBuilder;
  }
  /*
   * eventually this should result in something like the following:
   * ###
   * (  SELECT customername, age, country, state
   * , count(*) OVER ( PARTITION BY customername, age, country, state ORDER BY customername, age, country, state) cnt
   * , row_number() OVER ( PARTITION BY customername, age, country, state ORDER BY customername, age, country, state ) rowNumber
   * FROM SparkStep_261_OUT ) A
   * ###
   */
  private StringBuilder buildSubSelectString() {
    // The derived table is aliased A, which the WHERE clause uses to reach rowNumber.
    StringBuilder queryStringBuilder = new StringBuilder();

    queryStringBuilder.append(FORMATTING_LEADING_SPACES_SQL_CLAUSE).append(TEXT_OPEN_PAREN + " ").append(" ").append(buildSelectString(false)).append(buildRowNumberField()).append(TEXT_NEWLINE_CHAR)
            .append(FORMATTING_LEADING_SPACES_SQL_CLAUSE_JOIN).append(SQL_CLAUSE_FROM + " " + inputTableName).append(" ").append(TEXT_CLOSE_PAREN).append(" ").append(TABLE_ALIAS);

    return queryStringBuilder;
  }

  /*
   * eventually this should result in something like the following:
   * ###
   * , row_number() OVER ( PARTITION BY customername, age, country, state ORDER BY customername, age, country, state ) rowNumber
   * ###
   */
  private StringBuilder buildRowNumberField() {
    StringBuilder queryStringBuilder = new StringBuilder();
    // Ordering by the partition keys leaves every row of a group tied. The query fixes how many
    // rows get number 1 per group (one), but not which of the duplicates it is.
    StringBuilder partitionFields = buildPartitionFields();

    queryStringBuilder.append(TEXT_FIELD_SEPARATOR).append(TEXT_NEWLINE_CHAR).append(FORMATTING_LEADING_SPACES_SQL_FIELD).append(SQL_CLAUSE_ROW_NUMBER).append(TEXT_OPEN_PAREN)
        .append(TEXT_CLOSE_PAREN).append(" ").append(SQL_CLAUSE_OVER).append(" ").append(TEXT_OPEN_PAREN).append(" ").append(SQL_CLAUSE_PARTITION_BY).append(" ")
        .append(partitionFields).append(" ").append(SQL_CLAUSE_ORDER_BY).append(" ").append(partitionFields).append(" ").append(TEXT_CLOSE_PAREN).append(" ")
        .append(SQL_FIELD_NAME_ROW_NUMBER);

    return queryStringBuilder;
  }

  /*
   * here the goal is to handle special case that compareFields are omitted
   * in these cases the 'partition by' clause should get all input fields
   */
  private StringBuilder buildPartitionFields() {
    // Compare fields are referenced by getFieldNameCase, so case-insensitive ones partition on the
    // upper-cased columns added in initializeSqlBuilder.
    if (uniqueRowsAelMeta.hasCompareFields()) {
      return buildCompareFields(true);
    } else {
      return buildAllInputFields(true);
    }
  }

  private StringBuilder buildCompareFields(boolean singleLine) {
    StringBuilder queryStringBuilder = new StringBuilder();

    // An empty result would mean an empty partition list; buildPartitionFields avoids that by
    // falling back to the input fields.
    if (!uniqueRowsAelMeta.hasCompareFields()) {
      return queryStringBuilder;
    }

    IntStream.range(0, uniqueRowsAelMeta.getCompareFields().size()).forEach(i -> {
      UniqueRowsCompareField compareField = uniqueRowsAelMeta.getCompareFields().get(i);
      queryStringBuilder.append(i == 0 ? "" : TEXT_FIELD_SEPARATOR).append(singleLine ? "" : TEXT_NEWLINE_CHAR)
          .append(singleLine ? "" : FORMATTING_LEADING_SPACES_SQL_FIELD).append(compareField.getFieldNameCase());
    });

    return queryStringBuilder;
  }


  /*
   * The inner query returns every input field, along with a row_number expression. See comments on buildSelectString for example
   * the 'where clause' section of query can either (1) grab only rows that were unique, or (2) ones that are not unique
   * (gets value for rows written to reject step, should we choose to use it)
   */
  private StringBuilder buildWhereString(boolean isSqlForRejectedRows) {
    StringBuilder queryStringBuilder = new StringBuilder();
    String rowNumberWhereExpression = null;

    // Row 1 of each group is the kept row; rows 2 and up are the duplicates. A group of 3 yields 1
    // unique row and 2 rejected rows.
    if (!isSqlForRejectedRows) {
      rowNumberWhereExpression = " = 1";
    } else {
      rowNumberWhereExpression = " > 1";
    }

    queryStringBuilder.append(FORMATTING_LEADING_SPACES_SQL_CLAUSE).append(SQL_CLAUSE_WHERE).append(" ").append(TABLE_ALIAS).append(".").append(SQL_FIELD_NAME_ROW_NUMBER)
        .append(rowNumberWhereExpression);

    return queryStringBuilder;
  }

  /**
   * Returns null when there are no ignore-case fields. The only caller checks hasIgnoreCaseFields
   * first.
   */
  private List<UniqueRowsCompareField> buildIgnoreCaseColumnNames() {
    if (uniqueRowsAelMeta.hasIgnoreCaseFields()) {
      return uniqueRowsAelMeta.getCompareFields().stream().filter(UniqueRowsCompareField::isIgnoreCase).collect(Collectors.toList());
    } else {
      return null;
    }
  }

}
