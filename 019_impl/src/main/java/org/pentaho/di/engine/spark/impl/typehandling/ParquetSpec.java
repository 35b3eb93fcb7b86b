/*
 * Lists the Parquet column types the Spark engine reads and writes, each pairing a Parquet
 * physical type and optional logical annotation with a PDI value type, a Spark SQL type index and
 * an optional converter for values sent to Spark. Callers reach these through the IFormatDataType
 * getters. The id is the constant's position, so the order of the constants is part of what
 * callers depend on.
 */
package org.pentaho.di.engine.spark.impl.typehandling;

import java.io.Serializable;
import java.util.Date;

import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.engine.spark.api.IFormatDataType;
import org.pentaho.di.engine.spark.api.IObjectConverter;
import org.pentaho.di.engine.spark.api.SparkDataType;

/**
 * The data types of the Parquet format (physical type and logical annotation), with their PDI and Spark
 * SQL counterparts.
 */
public class ParquetSpec {

  /**
   * Parquet types. PDI Integer and Number values arrive as Long and Double, so INT_32 and FLOAT convert
   * them on output; a date is written as a Parquet date (days), read back by ParquetTypeMapper.
   */
  public enum DataType implements IFormatDataType {
    // @formatter:off
    //                baseType                logicalType         name                pdiType                             sparkSqlType                            sparkOutputConverter
    UTF8            ( "binary",               "UTF8",             "UTF8",             ValueMetaInterface.TYPE_STRING,     SparkDataType.STRING_TYPE.ordinal(),    null ),
    /**
     * The cast needs a Long source, and intValue keeps only the low 32 bits, so 3_000_000_000L
     * comes out as -1_294_967_296. The intersection cast with Serializable makes the lambda itself
     * serializable.
     */
    INT_32          ( "int32",                null,               "Int32",            ValueMetaInterface.TYPE_INTEGER,    SparkDataType.INTEGER_TYPE.ordinal(),   (IObjectConverter & Serializable) source -> ( (Long) source ).intValue() ),
    INT_64          ( "int64",                null,               "Int64",            ValueMetaInterface.TYPE_INTEGER,    SparkDataType.LONG_TYPE.ordinal(),      null ),
    /**
     * Narrows to float, so 0.1 becomes 0.1f, which reads back as 0.10000000149011612 when widened
     * to a double again.
     */
    FLOAT           ( "float",                null,               "Float",            ValueMetaInterface.TYPE_NUMBER,     SparkDataType.FLOAT_TYPE.ordinal(),     (IObjectConverter & Serializable) source -> ( (Double) source ).floatValue() ),
    DOUBLE          ( "double",               null,               "Double",           ValueMetaInterface.TYPE_NUMBER,     SparkDataType.DOUBLE_TYPE.ordinal(),    null ),
    BOOLEAN         ( "boolean",              null,               "Boolean",          ValueMetaInterface.TYPE_BOOLEAN,    SparkDataType.BOOLEAN_TYPE.ordinal(),   null ),
    DECIMAL         ( "fixed_len_byte_array", "DECIMAL",          "Decimal",          ValueMetaInterface.TYPE_BIGNUMBER,  SparkDataType.DECIMAL_TYPE.ordinal(),   null ),
    /**
     * Keeps the same epoch milliseconds but as java.sql.Date, the class Spark uses for DateType
     * values. The cast needs a java.util.Date or a subclass of it.
     */
    DATE            ( "int32",                "DATE",             "Date",             ValueMetaInterface.TYPE_DATE,       SparkDataType.DATE_TYPE.ordinal(),      (IObjectConverter & Serializable) source -> new java.sql.Date( ( (Date) source ).getTime() ) ),
    /**
     * int64 is shared with INT_64, int32 with DATE and binary with UTF8 and BINARY, so only the
     * logical type tells such pairs apart.
     */
    TIMESTAMP_MILLIS( "int64",                "TIMESTAMP_MILLIS", "TimestampMillis",  ValueMetaInterface.TYPE_TIMESTAMP,  SparkDataType.TIMESTAMP_TYPE.ordinal(), null ),
    BINARY          ( "binary",               null,               "Binary",           ValueMetaInterface.TYPE_BINARY,     SparkDataType.BINARY_TYPE.ordinal(),    null );
    // @formatter:on

    private final String baseType;
    /**
     * Null when the base type stands alone, with no annotation.
     */
    private final String logicalType;
    private final String name;
    private final int pdiType;
    /**
     * Ordinal of a SparkDataType constant, not a Spark DataType object.
     */
    private final int sparkSqlType;
    /**
     * Null for the types this table gives no output conversion.
     */
    private final IObjectConverter sparkOutputConverter;

    DataType( String baseType, String logicalType, String name, int pdiType, int sparkSqlType,
              IObjectConverter sparkOutputConverter ) {
      this.baseType = baseType;
      this.logicalType = logicalType;
      this.name = name;
      this.pdiType = pdiType;
      this.sparkSqlType = sparkSqlType;
      this.sparkOutputConverter = sparkOutputConverter;
    }

    /** The declaration position (FormatDataTypeProvider inserts by id). */
    @Override public int getId() {
      // Inserting or reordering constants shifts the ids of every constant after that point.
      return ordinal();
    }

    @Override public String getLogicalType() {
      return logicalType;
    }

    @Override public String getBaseType() {
      return baseType;
    }

    @Override public String getName() {
      return name;
    }

    @Override public int getPdiType() {
      return pdiType;
    }

    @Override public int getSparkSqlType() {
      return sparkSqlType;
    }

    @Override public IObjectConverter getSparkOutputConverter() {
      return sparkOutputConverter;
    }
  }
}
