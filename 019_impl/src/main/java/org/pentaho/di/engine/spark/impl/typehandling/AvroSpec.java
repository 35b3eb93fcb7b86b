/*
 * Describes the Avro format for the Spark engine: string constants for Avro JSON schema keys, plus
 * an enum that maps each Avro type or logical type to a PDI type code, a Spark SQL type ordinal
 * and an optional converter used when writing. Each constant's id is also its index in a static
 * list, so getDataType(id) is a direct list lookup. FormatDataTypeProvider builds the same kind of
 * id-indexed list from this enum.
 */
package org.pentaho.di.engine.spark.impl.typehandling;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;

import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.engine.spark.api.IFormatDataType;
import org.pentaho.di.engine.spark.api.IObjectConverter;
import org.pentaho.di.engine.spark.api.SparkDataType;

/**
 * This class defines the requirements for handling all the details, data types available, etc of the AVRO dataformat.
 */
public class AvroSpec {

  /**
   * Key names and the record type value as they appear in an Avro JSON schema.
   */
  public static final String TYPE_RECORD = "record";
  public static final String DOC = "doc";
  public static final String FIELDS_NODE = "fields";
  public static final String NAMESPACE_NODE = "namespace";
  public static final String NAME_NODE = "name";
  public static final String TYPE_NODE = "type";
  public static final String DEFAULT_NODE = "default";
  public static final String LOGICAL_TYPE = "logicalType";


  /**
   * Types with no PDI counterpart carry pdiType 0, and types Spark output does not map carry
   * SparkDataType.NULL_TYPE. Logical types such as decimal or date reuse a primitive baseType and
   * add a logicalType name.
   */
  public enum DataType implements IFormatDataType {
    // @formatter:off
    //             id   isPrimitiveType  baseType      logicalType             name            pdiType                   sparkSqlType          sparkOutputConverter
    NULL            (0,   true,          "null",        null,                   "Null",         0,                        SparkDataType.INTEGER_TYPE.ordinal(), null),
    BOOLEAN         (1,   true,          "boolean",     null,                   "Boolean",      4,                        SparkDataType.BOOLEAN_TYPE.ordinal(), null),
    /**
     * Narrows a Long to int by keeping the low 32 bits, so a value above Integer.MAX_VALUE wraps:
     * 2147483648 becomes -2147483648.
     */
    INTEGER         (2,   true,          "int",         null,                   "Integer",      ValueMetaInterface.TYPE_INTEGER,  SparkDataType.INTEGER_TYPE.ordinal(), (IObjectConverter & Serializable) source -> ((Long) source).intValue()),
    LONG            (3,   true,          "long",        null,                   "Long",         ValueMetaInterface.TYPE_INTEGER,  SparkDataType.LONG_TYPE.ordinal(), null),
    /**
     * Narrows a Double to float, which can lose precision, for example 0.1 becomes 0.1f.
     */
    FLOAT           (4,   true,          "float",       null,                   "Float",        ValueMetaInterface.TYPE_NUMBER,   SparkDataType.FLOAT_TYPE.ordinal(), (IObjectConverter & Serializable) source -> ((Double) source).floatValue()),
    DOUBLE          (5,   true,          "double",      null,                   "Double",       ValueMetaInterface.TYPE_NUMBER,   SparkDataType.DOUBLE_TYPE.ordinal(), null),
    BYTES           (6,   true,          "bytes",       null,                   "Bytes",        ValueMetaInterface.TYPE_BINARY,   SparkDataType.BINARY_TYPE.ordinal(), null),
    STRING          (7,   true,          "string",      null,                   "String",       ValueMetaInterface.TYPE_STRING,   SparkDataType.STRING_TYPE.ordinal(), null),
    RECORD          (8,   true,          "record",      null,                   "Record",       0,                        SparkDataType.NULL_TYPE.ordinal(), null),
    ENUM            (9,   true,          "enum",        null,                   "Enum",         0,                        SparkDataType.NULL_TYPE.ordinal(), null),
    ARRAY           (10,  true,          "array",       null,                   "Array",        0,                        SparkDataType.NULL_TYPE.ordinal(), null),
    MAP             (11,  true,          "map",         null,                   "Map",          0,                        SparkDataType.NULL_TYPE.ordinal(), null),
    FIXED           (12,  true,          "fixed",       null,                   "Fixed",        0,                        SparkDataType.NULL_TYPE.ordinal(), null),
    DECIMAL         (13,  true,          "bytes",       "decimal",              "Decimal",      ValueMetaInterface.TYPE_BIGNUMBER,   SparkDataType.NULL_TYPE.ordinal(), null),
    /**
     * Turns a java.util.Date into days since 1970-01-01, taking the calendar day in the JVM's
     * default zone. A null source gives null.
     */
    DATE            (14,  true,          "int",         "date",                 "Date",         ValueMetaInterface.TYPE_DATE,     SparkDataType.INTEGER_TYPE.ordinal(), (IObjectConverter & Serializable) source -> {

                                                                                                                                      LocalDate rowDate;
                                                                                                                                      rowDate = source != null
                                                                                                                                              ? ((Date) source).toInstant()
                                                                                                                                              .atZone( ZoneId.systemDefault() )
                                                                                                                                              .toLocalDate()
                                                                                                                                              : null;
                                                                                                                                      // Worked example: a Date at local midnight on
                                                                                                                                      // 1970-01-11 gives 10. A date before the epoch gives
                                                                                                                                      // a negative count. Math.toIntExact throws
                                                                                                                                      // ArithmeticException if the count does not fit in
                                                                                                                                      // an int.
                                                                                                                                      return rowDate == null ? null : Math.toIntExact( ChronoUnit.DAYS.between( LocalDate.ofEpochDay(0), rowDate ) );}),
    TIME_MILLIS     (15,  true,          "int",         "time_millis",          "Time",         ValueMetaInterface.TYPE_TIMESTAMP,SparkDataType.NULL_TYPE.ordinal(), null),
    TIME_MICROS     (16,  true,          "long",        "time_micros",          "Time In Microseconds", ValueMetaInterface.TYPE_TIMESTAMP,SparkDataType.NULL_TYPE.ordinal(), null),
    /**
     * Of the four time and timestamp entries, this is the only one with a Spark SQL type other
     * than NULL_TYPE.
     */
    TIMESTAMP_MILLIS(17,  true,          "long",        "timestamp_millis",     "Timestamp",    ValueMetaInterface.TYPE_TIMESTAMP,SparkDataType.TIMESTAMP_TYPE.ordinal(), null),
    TIMESTAMP_MICROS(18,  true,          "long",        "timestamp_micros",     "Timestamp In Microseconds",    ValueMetaInterface.TYPE_TIMESTAMP, SparkDataType.NULL_TYPE.ordinal(), null),
    /**
     * DURATION is built on the Avro fixed type and has no PDI or Spark mapping here.
     */
    DURATION        (19,  true,          "fixed",       "duration",             "Duration",     0,                        SparkDataType.NULL_TYPE.ordinal(), null);
    // @formatter:on

    private final int id;

    private final boolean isPrimitiveType;

    private final String baseType;

    private final String logicalType;

    private final String name;

    private final int pdiType;

    private final int sparkSqlType;

    private final IObjectConverter sparkOutputConverter;

    /**
     * Index i holds the constant whose id is i, filled once when the enum class initialises.
     */
    private static final ArrayList<DataType> enumValues;

    static {
      enumValues = new ArrayList<>();

      for ( DataType dataType : DataType.values() ) {
        // ArrayList.add(index, element) throws IndexOutOfBoundsException when index exceeds the
        // current size. Ids therefore have to run 0, 1, 2, ... in declaration order, so each add
        // appends at the end. A gap in the ids would stop class initialisation, and a repeated id
        // would shift later entries.
        enumValues.add( dataType.getId(), dataType );
      }
    }

    /**
     * Throws IndexOutOfBoundsException for an id outside 0 to 19, instead of returning null.
     */
    public static DataType getDataType( int id ) {
      return enumValues.get( id );
    }

    /**
     * The arguments follow the column order in the table comment above the constants.
     */
    DataType( int id, boolean isPrimitiveType, String baseType, String logicalType, String name, int pdiType,
      int sparkSqlType, IObjectConverter sparkOutputConverter ) {

      this.id = id;
      this.isPrimitiveType = isPrimitiveType;
      this.baseType = baseType;
      this.logicalType = logicalType;

      this.name = name;
      this.pdiType = pdiType;
      this.sparkSqlType = sparkSqlType;

      this.sparkOutputConverter = sparkOutputConverter;

    }

    @Override public int getId() {
      return id;
    }

    public boolean isPrimitiveType() {
      return isPrimitiveType;
    }

    public String getBaseType() {
      return baseType;
    }

    public String getLogicalType() {
      return logicalType;
    }

    public String getName() {
      return name;
    }

    @Override public int getPdiType() {
      return pdiType;
    }

    @Override public int getSparkSqlType() {
      return sparkSqlType;
    }

    /**
     * Null for entries whose values need no conversion before they go to Spark.
     */
    @Override public IObjectConverter getSparkOutputConverter() {
      return sparkOutputConverter;
    }
  }
}
