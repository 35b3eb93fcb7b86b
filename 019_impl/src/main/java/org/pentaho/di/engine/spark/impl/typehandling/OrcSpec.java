/*
 * DataType pairs each ORC type name with a display name, a PDI value type, the ordinal of its
 * SparkDataType and an optional output converter. A null converter passes the PDI value on
 * unchanged. DATE maps to Spark's integer type and turns a Date into a day count: midnight of
 * 1970-01-11 in the default zone gives 10. The id is the ordinal, so the order of the constants is
 * part of the contract.
 */
package org.pentaho.di.engine.spark.impl.typehandling;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.engine.spark.api.IFormatDataType;
import org.pentaho.di.engine.spark.api.IObjectConverter;
import org.pentaho.di.engine.spark.api.SparkDataType;

/**
 * The data types of the ORC format, with their PDI and Spark SQL counterparts.
 */
public class OrcSpec {

  /**
   * ORC types. PDI Integer and Number values arrive as Long and Double, so the narrower ORC types
   * convert them on output.
   */
  public enum DataType implements IFormatDataType {
    // @formatter:off
    //         baseType     name         pdiType                              sparkSqlType                           sparkOutputConverter
    BOOLEAN  ( "boolean",   "Boolean",   ValueMetaInterface.TYPE_BOOLEAN,     SparkDataType.BOOLEAN_TYPE.ordinal(),  null ),
    /**
     * The intersection cast makes each lambda serializable. The Long-to-short cast keeps only the
     * low 16 bits, so 70000 becomes 4464.
     */
    SMALLINT ( "smallint",  "Smallint",  ValueMetaInterface.TYPE_INTEGER,     SparkDataType.SHORT_TYPE.ordinal(),    (IObjectConverter & Serializable) source -> ( (Long) source ).shortValue() ),
    /**
     * The Long-to-int cast keeps the low 32 bits, so 3000000000 becomes -1294967296.
     */
    INTEGER  ( "int",       "Integer",   ValueMetaInterface.TYPE_INTEGER,     SparkDataType.INTEGER_TYPE.ordinal(),  (IObjectConverter & Serializable) source -> ( (Long) source ).intValue() ),
    BIGINT   ( "bigint",    "BigInt",    ValueMetaInterface.TYPE_INTEGER,     SparkDataType.LONG_TYPE.ordinal(),     null ),
    /**
     * The Double-to-float cast rounds to the nearest float; values beyond the float range become
     * infinity.
     */
    FLOAT    ( "float",     "Float",     ValueMetaInterface.TYPE_NUMBER,      SparkDataType.FLOAT_TYPE.ordinal(),    (IObjectConverter & Serializable) source -> ( (Double) source ).floatValue() ),
    DOUBLE   ( "double",    "Double",    ValueMetaInterface.TYPE_NUMBER,      SparkDataType.DOUBLE_TYPE.ordinal(),   null ),
    DECIMAL  ( "decimal",   "Decimal",   ValueMetaInterface.TYPE_BIGNUMBER,   SparkDataType.DECIMAL_TYPE.ordinal(),  null ),
    STRING   ( "string",    "String",    ValueMetaInterface.TYPE_STRING,      SparkDataType.STRING_TYPE.ordinal(),   null ),
    BINARY   ( "binary",    "Binary",    ValueMetaInterface.TYPE_BINARY,      SparkDataType.BINARY_TYPE.ordinal(),   null ),
    /**
     * A date is stored as whole days since 1970-01-01 in the JVM's default zone; OrcTypeMapper reads the
     * days back.
     */
    DATE     ( "date",      "Date",      ValueMetaInterface.TYPE_DATE,        SparkDataType.INTEGER_TYPE.ordinal(),  (IObjectConverter & Serializable) source -> source == null ? null : Math.toIntExact( ChronoUnit.DAYS.between( LocalDate.ofEpochDay( 0 ),
                                                                                                                           ( (Date) source ).toInstant().atZone( ZoneId.systemDefault() ).toLocalDate() ) ) ),
    /**
     * Unlike DATE, a timestamp goes to Spark's timestamp type without conversion.
     */
    TIMESTAMP( "timestamp", "Timestamp", ValueMetaInterface.TYPE_TIMESTAMP,   SparkDataType.TIMESTAMP_TYPE.ordinal(), null );
    // @formatter:on

    private final String baseType;
    /**
     * This display name ("Smallint") is what getName returns, while the enum's own name() still
     * gives the constant ("SMALLINT").
     */
    private final String name;
    private final int pdiType;
    /**
     * The field holds a SparkDataType ordinal, not a Spark type object.
     */
    private final int sparkSqlType;
    private final IObjectConverter sparkOutputConverter;

    DataType( String baseType, String name, int pdiType, int sparkSqlType,
              IObjectConverter sparkOutputConverter ) {
      this.baseType = baseType;
      this.name = name;
      this.pdiType = pdiType;
      this.sparkSqlType = sparkSqlType;
      this.sparkOutputConverter = sparkOutputConverter;
    }

    /** The declaration position (FormatDataTypeProvider inserts by id). */
    @Override public int getId() {
      // The ordinals run from BOOLEAN 0 to TIMESTAMP 10, so inserting a constant in the middle
      // shifts the id of every constant after it.
      return ordinal();
    }

    /** ORC types carry no logical type. */
    @Override public String getLogicalType() {
      return null;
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
