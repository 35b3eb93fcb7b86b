/*
 * Maps enum constants to Spark SQL data types and lets callers look a type up by an integer. The
 * integer is the constant's ordinal, so reordering or inserting constants changes which number
 * maps to which type.
 */
package org.pentaho.di.engine.spark.api;

import java.util.ArrayList;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;

/**
 * Spark SQL data types, addressable by ordinal
 */
public enum SparkDataType {
  BINARY_TYPE( DataTypes.BinaryType ),
  BOOLEAN_TYPE( DataTypes.BooleanType ),
  BYTE_TYPE( DataTypes.ByteType ),
  DATE_TYPE( DataTypes.DateType ),
  /**
   * Fixed decimal with precision 18 and scale 4.
   */
  DECIMAL_TYPE( DataTypes.createDecimalType( 18, 4 ) ),
  DOUBLE_TYPE( DataTypes.DoubleType ),
  FLOAT_TYPE( DataTypes.FloatType ),
  INTEGER_TYPE( DataTypes.IntegerType ),
  LONG_TYPE( DataTypes.LongType ),
  NULL_TYPE( DataTypes.NullType ),
  SHORT_TYPE( DataTypes.ShortType ),
  STRING_TYPE( DataTypes.StringType ),
  TIMESTAMP_TYPE( DataTypes.TimestampType );

  private final DataType dataType;
  public static final SparkDataType[] values = values();
  /**
   * Adding at each ordinal works because values() iterates in ordinal order, so each index equals
   * the list's current size.
   */
  private static final ArrayList<SparkDataType> enumValues = new ArrayList<SparkDataType>() {{
    for ( SparkDataType dataType : values() ) {
      add( dataType.ordinal(), dataType );
    }
  }};

  SparkDataType( DataType dataType ) {
    this.dataType = dataType;
  }

  public DataType getDataType() {
    return dataType;
  }

  /**
   * @param typeValue ordinal of the enum constant
   * @return Spark SQL data type
   */
  public static DataType getDataType( int typeValue ) {
    // For example, 4 gives DECIMAL_TYPE and so Decimal(18,4); a value outside 0 to 12 throws
    // IndexOutOfBoundsException.
    return enumValues.get( typeValue ).getDataType();
  }

}
