/*
 * Turns a value read from an Avro record into the Java object that a PDI row expects for a
 * requested target value type. The public entry point picks one converter for each PDI source
 * type. Each converter first checks that the value has the Java class that source type is read as,
 * then switches on the target type and either returns a converted object or fails. Failures go
 * through handleConversionError, which throws IllegalArgumentException with a localized message.
 * The class holds only constants and no shared mutable state, and every date formatter is built
 * anew inside the call that uses it.
 */
package org.pentaho.di.engine.spark.impl.functions;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.i18n.BaseMessages;

/**
 * AvroConverter class converts values read in Avro representation into the requested PDI value types.
 */
public class AvroConverter {
  /**
   * Passed to BaseMessages so the message keys below are looked up in the resource bundle that
   * belongs to this class's package.
   */
  private static final Class<?> PKG = AvroConverter.class;

  /**
   * The first key is used when the value's Java class does not match the source type. The second
   * is used when a source/target pair has no conversion, and the third when a conversion attempt
   * throws.
   */
  private static final String ERROR_EXPECTING_VALUE = "AvroConverter.ErrorExpectingValue";
  private static final String ERROR_CAN_NOT_CONVERT_TYPES = "AvroConverter.ErrorCanNotConvertTypes";
  private static final String ERROR_TRYING_CONVERT_TYPES = "AvroConverter.ErrorTryingConvertTypes";

  /**
   * Shared by String-to-Date parsing and Date-to-String formatting, so a date written out by one
   * can be read back by the other.
   */
  private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
  /**
   * Shared by String-to-Timestamp parsing and Timestamp-to-String formatting; milliseconds are
   * kept and anything finer is dropped.
   */
  private static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

  /**
   * Plain class labels for the expected-class messages of the NUMBER, BIGNUMBER, INTEGER and
   * BINARY sources, which print these labels instead of a PDI type description.
   */
  private static final String TYPE_DOUBLE = "Double";
  private static final String TYPE_LONG = "Long";
  private static final String TYPE_BYTE_BUFFER = "ByteBuffer";

  /**
   * Entry point: sourceType says how the value was read, and targetType says which PDI type to
   * produce; both are ValueMetaInterface TYPE_ codes. The result is the converted object, the
   * input object itself when no conversion applies, or null for null input. An unsupported pair or
   * a failed conversion throws IllegalArgumentException.
   */
  public static Object convertFromSourceToTargetDataType( int sourceType, int targetType, Object value ) {
    // Null is returned before dispatch, so null never reaches a converter's class check or an
    // error message.
    if ( value == null ) {
      return null;
    }

    // Dispatch is on the source type only. Each converter then handles all target types itself, so
    // adding a target type means touching every converter.
    switch ( sourceType ) {
      case ValueMetaInterface.TYPE_STRING:
        return convertFromStringMetaInterface( targetType, value );
      case ValueMetaInterface.TYPE_DATE:
        return convertFromDateMetaInterface( targetType, value );
      case ValueMetaInterface.TYPE_NUMBER:
        return convertFromNumberMetaInterface( targetType, value );
      case ValueMetaInterface.TYPE_BOOLEAN:
        return convertFromBooleanMetaInterface( targetType, value );
      case ValueMetaInterface.TYPE_INTEGER:
        return convertFromIntegerMetaInterface( targetType, value );
      case ValueMetaInterface.TYPE_BIGNUMBER:
        return convertFromBigNumberMetaInterface( targetType, value );
      case ValueMetaInterface.TYPE_TIMESTAMP:
        return convertFromTimestampMetaInterface( targetType, value );
      case ValueMetaInterface.TYPE_INET:
        return convertFromInetMetaInterface( targetType, value );
      case ValueMetaInterface.TYPE_BINARY:
        return convertFromBinaryMetaInterface( targetType, value );
      // Any source code not listed above skips conversion, and the value comes back as is,
      // whatever targetType asks for.
      default:
        return value;
    }
  }

  /**
   * Converts a String value to the target type; gives null for null input and throws for a
   * non-String value and for any parse failure.
   */
  protected static Object convertFromStringMetaInterface( int targetType, Object value ) {
    // Starts out as the input, so a target type with no case below returns the string unchanged.
    Object returnVal = value;
    // Local copies of the default patterns. Each branch that parses builds its own
    // SimpleDateFormat from them, so no formatter instance is shared between calls or threads.
    String datePattern = DEFAULT_DATE_FORMAT;
    String timePattern = DEFAULT_TIME_FORMAT;
    if ( value == null ) {
      return value;
    }
    // Any Java type other than String is rejected with an error; it is not converted through its
    // string form.
    if ( !( value instanceof String ) ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_EXPECTING_VALUE, ValueMetaInterface.getTypeDescription( ValueMetaInterface.TYPE_STRING )
          .toLowerCase(), value.getClass(), value ) );
    }
    try {
      switch ( targetType ) {
        case ValueMetaInterface.TYPE_STRING:
          // The same String instance is returned; nothing is trimmed or copied.
          returnVal = value;
          break;
        case ValueMetaInterface.TYPE_DATE:
          // SimpleDateFormat is lenient by default and parses in the JVM's default time zone, so a
          // month of 13 rolls into the next year. Text after the date, such as a time part, is
          // ignored rather than rejected, because parse reads only as much of the string as the
          // pattern needs.
          SimpleDateFormat sdf = new SimpleDateFormat( datePattern );
          returnVal = sdf.parse( (String) value );
          break;
        case ValueMetaInterface.TYPE_NUMBER:
          // Accepts "NaN" and "Infinity" as well as ordinary decimals; text that cannot be parsed
          // ends in an error.
          returnVal = Double.parseDouble( (String) value );
          break;
        case ValueMetaInterface.TYPE_BOOLEAN:
          // parseBoolean never throws: "true" in any letter case gives true, and all other text,
          // including "yes" or "1", gives false.
          returnVal = Boolean.parseBoolean( (String) value );
          break;
        case ValueMetaInterface.TYPE_INTEGER:
          // Decimal text such as "1.5", and values outside the long range, throw; the catch turns
          // that into a conversion error.
          returnVal = Long.parseLong( (String) value );
          break;
        case ValueMetaInterface.TYPE_BIGNUMBER:
          // The text goes through double first, so the BigDecimal holds the exact binary value of
          // that double: "0.1" gives 0.1000000000000000055511151231257827021181583404541015625.
          // "NaN" and "Infinity" parse, but then make the BigDecimal constructor throw, which ends
          // in an error.
          Double doubleValue = Double.parseDouble( (String) value );
          returnVal = new BigDecimal( doubleValue );
          break;
        case ValueMetaInterface.TYPE_TIMESTAMP:
          // The text must start with the full yyyy-MM-dd HH:mm:ss.SSS pattern; a bare date with no
          // time fails to parse and ends in an error.
          SimpleDateFormat sdfTimestamp = new SimpleDateFormat( timePattern );
          returnVal = new Timestamp( sdfTimestamp.parse( (String) value ).getTime() );
          break;
        case ValueMetaInterface.TYPE_INET:
          if ( value != null ) {
            // A hostname rather than a literal address may need a name lookup; one that does not
            // resolve ends in an error.
            returnVal = InetAddress.getByName( value.toString() );
          }
          break;
        case ValueMetaInterface.TYPE_BINARY:
          // getBytes() with no argument encodes with the platform default charset, so non-ASCII
          // text may give different bytes on machines with different settings.
          returnVal = ( (String) value ).getBytes();
          break;
        // Target types with no case leave returnVal as the original String.
        default:
          break;
      }
    } catch ( Exception exception ) {
      // ParseException, NumberFormatException and other failures during conversion all end in the
      // error thrown by handleConversionError.
      return handleConversionError( BaseMessages.getString( PKG, ERROR_TRYING_CONVERT_TYPES, ValueMetaInterface
          .getTypeDescription( ValueMetaInterface.TYPE_STRING ).toLowerCase(), value, exception.getClass(),
          exception.getMessage() ), exception );
    }
    return returnVal;
  }

  /**
   * Converts a DATE value read as an Integer count of days since the epoch. Only the DATE, STRING
   * and TIMESTAMP targets produce a value; the other listed targets throw.
   */
  protected static Object convertFromDateMetaInterface( int targetType, Object value ) {
    Object returnVal = value;
    if ( value == null ) {
      return value;
    }
    // DATE values must arrive as an Integer day count; a Long or a Date is rejected with an
    // error.
    if ( !( value instanceof Integer ) ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_EXPECTING_VALUE, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), value.getClass(), value ) );
    }
    try {
      // the value holds the number of days since the epoch
      LocalDate localDate = LocalDate.ofEpochDay( 0 ).plusDays( (Integer) value );
      // This is local midnight of that day in the JVM's default zone. Value 1 gives the start of
      // the day after the epoch day, and the Date's milliseconds depend on that zone's offset.
      // Negative counts give days before the epoch.
      Date dateValue = java.util.Date.from( localDate.atStartOfDay()
          .atZone( ZoneId.systemDefault() )
          .toInstant() );
      switch ( targetType ) {
        case ValueMetaInterface.TYPE_NUMBER:
          // This IllegalArgumentException is raised inside the try, so the catch below also
          // receives it. The catch rethrows it as an ErrorTryingConvertTypes error with this one
          // as its cause. The same holds for each rejected target in this method and in the other
          // converters.
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), value.getClass(), value ) );
        // The Date built above is returned, that is, local midnight of the given day.
        case ValueMetaInterface.TYPE_DATE:
          returnVal = dateValue;
          break;
        case ValueMetaInterface.TYPE_STRING:
          // Formatting uses the same default zone as the midnight computed above, so the printed
          // day matches the day count; value 0 prints the epoch day in yyyy-MM-dd form.
          String datePattern = DEFAULT_DATE_FORMAT;
          SimpleDateFormat sdf = new SimpleDateFormat( datePattern );
          returnVal = sdf.format( dateValue );
          break;
        case ValueMetaInterface.TYPE_BIGNUMBER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BOOLEAN:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INTEGER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_TIMESTAMP:
          // The Timestamp carries the local-midnight milliseconds, so its time of day is zero in
          // the default zone and its nanos are zero.
          returnVal = new Timestamp( dateValue.getTime() );
          break;
        case ValueMetaInterface.TYPE_BINARY:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INET:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), value.getClass(), value ) );
        // Target types with no case return the original Integer, not the Date computed above.
        default:
          break;
      }
    } catch ( Exception exception ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_TRYING_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), value, exception.getClass(),
          exception.getMessage() ), exception );
    }
    return returnVal;
  }

  /**
   * Converts a NUMBER value read as a Double. NUMBER and BIGNUMBER targets produce a value. STRING
   * has no case, so it reaches the default branch and the Double comes back unchanged.
   */
  protected static Object convertFromNumberMetaInterface( int targetType, Object value ) {
    Object returnVal = value;
    if ( value == null ) {
      return value;
    }
    // NUMBER values must be a Double; a Float or Integer is rejected with an error.
    if ( !( value instanceof Double ) ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_EXPECTING_VALUE, TYPE_DOUBLE, value
          .getClass(), value ) );
    }
    try {
      switch ( targetType ) {
        case ValueMetaInterface.TYPE_NUMBER:
          // The same Double instance is returned.
          returnVal = value;
          break;
        case ValueMetaInterface.TYPE_INTEGER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BIGNUMBER:
          // A NaN or infinite Double makes the BigDecimal constructor throw, and the catch below
          // turns that into an error; finite values keep the double's full binary expansion.
          returnVal = new BigDecimal( (Double) value );
          break;
        case ValueMetaInterface.TYPE_DATE:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BOOLEAN:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_TIMESTAMP:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BINARY:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INET:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), value.getClass(), value ) );
        // Target types with no case, STRING among them, return the input Double.
        default:
          break;
      }
    } catch ( Exception exception ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_TRYING_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), value, exception.getClass(),
          exception.getMessage() ), exception );
    }
    return returnVal;
  }

  /**
   * Converts a BOOLEAN value read as a Boolean. Only the BOOLEAN and STRING targets produce a
   * value; the other listed targets throw.
   */
  protected static Object convertFromBooleanMetaInterface( int targetType, Object value ) {
    Object returnVal = value;
    if ( value == null ) {
      return value;
    }
    if ( !( value instanceof Boolean ) ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_EXPECTING_VALUE, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_STRING ).toLowerCase(), value.getClass(), value ) );
    }
    try {
      switch ( targetType ) {
        case ValueMetaInterface.TYPE_NUMBER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BOOLEAN:
          returnVal = value;
          break;
        case ValueMetaInterface.TYPE_STRING:
          // Gives the lowercase text "true" or "false", which the STRING-source converter parses
          // back to the same Boolean.
          returnVal = Boolean.toString( (Boolean) value );
          break;
        case ValueMetaInterface.TYPE_DATE:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BIGNUMBER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INTEGER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_TIMESTAMP:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BINARY:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INET:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), value.getClass(), value ) );
        default:
          break;
      }
    } catch ( Exception exception ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_TRYING_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_STRING ), value, exception.getClass(),
          exception.getMessage() ), exception );
    }
    return returnVal;
  }

  /**
   * Converts an INTEGER value read as a Long. NUMBER, INTEGER, BIGNUMBER and STRING produce a
   * value; the other listed targets throw.
   */
  protected static Object convertFromIntegerMetaInterface( int targetType, Object value ) {
    Object returnVal = value;
    if ( value == null ) {
      return value;
    }
    // An Integer is not widened: only a Long passes this check, and anything else is rejected with
    // an error.
    if ( !( value instanceof Long ) ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_EXPECTING_VALUE, TYPE_LONG, value
          .getClass(), value ) );
    }
    try {
      switch ( targetType ) {
        case ValueMetaInterface.TYPE_NUMBER:
          // Widening to double rounds magnitudes above 2^53, so 9007199254740993 becomes
          // 9007199254740992.0.
          returnVal = ( (Long) value ).doubleValue();
          break;
        case ValueMetaInterface.TYPE_INTEGER:
          returnVal = value;
          break;
        case ValueMetaInterface.TYPE_BIGNUMBER:
          // The BigDecimal is built from the double, not from the long, so the same rounding
          // applies: 9007199254740993 gives 9007199254740992. Values within 2^53 stay exact, with
          // scale 0.
          returnVal = new BigDecimal( ( (Long) value ).doubleValue() );
          break;
        case ValueMetaInterface.TYPE_STRING:
          // Plain decimal digits with a leading minus for negatives, which Long.parseLong in the
          // STRING converter reads back exactly.
          returnVal = Long.toString( (Long) value );
          break;
        case ValueMetaInterface.TYPE_DATE:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BOOLEAN:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_TIMESTAMP:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BINARY:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INET:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), value.getClass(), value ) );
        default:
          break;
      }
    } catch ( Exception exception ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_TRYING_CONVERT_TYPES, ValueMetaInterface
          .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), value, exception.getClass(),
          exception.getMessage() ), exception );
    }
    return returnVal;
  }

  /**
   * Converts a BIGNUMBER value. It arrives as a Double, like the NUMBER source, so any precision
   * beyond a double is already gone before conversion. NUMBER, BIGNUMBER and STRING produce a
   * value; the other listed targets throw.
   */
  protected static Object convertFromBigNumberMetaInterface( int targetType, Object value ) {
    Object returnVal = value;
    if ( value == null ) {
      return value;
    }
    // A BigDecimal is rejected here; only a Double passes.
    if ( !( value instanceof Double ) ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_EXPECTING_VALUE, TYPE_DOUBLE, value
          .getClass(), value ) );
    }
    try {
      switch ( targetType ) {
        case ValueMetaInterface.TYPE_NUMBER:
          // The Double itself is returned, not a BigDecimal.
          returnVal = value;
          break;
        case ValueMetaInterface.TYPE_INTEGER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BIGNUMBER:
          // Same rule as the NUMBER source: the exact binary expansion of the Double, and an error
          // for NaN or infinity.
          returnVal = new BigDecimal( (Double) value );
          break;
        case ValueMetaInterface.TYPE_STRING:
          // Double.toString switches to scientific notation below 10^-3 and from 10^7 upward:
          // 12345678.0 gives "1.2345678E7" and 0.0001 gives "1.0E-4". Both forms read back through
          // Double.parseDouble in the STRING converter.
          returnVal = ( (Double) value ).toString();
          break;
        case ValueMetaInterface.TYPE_DATE:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BOOLEAN:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_TIMESTAMP:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BINARY:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INET:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), value.getClass(), value ) );
        default:
          // Target types with no case return the input Double.
          break;
      }
    } catch ( Exception exception ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_TRYING_CONVERT_TYPES, ValueMetaInterface
          .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), value, exception.getClass(),
          exception.getMessage() ), exception );
    }
    return returnVal;
  }

  /**
   * Converts a TIMESTAMP value read as a Long count of milliseconds since the epoch. STRING, DATE
   * and TIMESTAMP produce a value; the other listed targets throw.
   */
  protected static Object convertFromTimestampMetaInterface( int targetType, Object value ) {
    Object returnVal = value;
    if ( value == null ) {
      return value;
    }
    // Only a Long passes; a java.sql.Timestamp or java.util.Date object is rejected with an error.
    if ( !( value instanceof Long ) ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_EXPECTING_VALUE, ValueMetaInterface
          .getTypeDescription( ValueMetaInterface.TYPE_STRING ).toLowerCase(), value.getClass(), value ) );
    }
    try {
      switch ( targetType ) {
        case ValueMetaInterface.TYPE_NUMBER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_STRING:
          // The value is formatted in the JVM's default zone with millisecond precision. Value
          // 1500 ends in ":01.500" in any zone whose offset is a whole number of minutes. The
          // STRING converter parses this pattern back, but the round trip goes through the default
          // zone both ways.
          Date dateValue = new Date( (Long) value );
          SimpleDateFormat sdf = new SimpleDateFormat( DEFAULT_TIME_FORMAT );
          returnVal = sdf.format( dateValue );
          break;
        case ValueMetaInterface.TYPE_DATE:
          // A java.util.Date for the same instant. Unlike the DATE source, the value is not cut
          // back to midnight.
          returnVal = new Date( (Long) value );
          break;
        case ValueMetaInterface.TYPE_BOOLEAN:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INTEGER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_TIMESTAMP:
          // Timestamp(long) keeps the sub-second part in its nanos field, so 1500 gives nanos
          // 500000000 and getTime() 1500.
          returnVal = new Timestamp( (Long) value );
          break;
        case ValueMetaInterface.TYPE_BIGNUMBER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BINARY:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INET:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), value.getClass(), value ) );
        default:
          break;
      }
    } catch ( Exception exception ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_TRYING_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_STRING ), value, exception.getClass(),
          exception.getMessage() ), exception );
    }
    return returnVal;
  }

  /**
   * Converts an INET value read as a String. STRING and INET produce a value through InetAddress
   * lookups; the other listed targets throw.
   */
  protected static Object convertFromInetMetaInterface( int targetType, Object value ) {
    Object returnVal = value;
    if ( value == null ) {
      return value;
    }
    // A resolved InetAddress object is rejected; the value must still be text.
    if ( !( value instanceof String ) ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_EXPECTING_VALUE, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_STRING ).toLowerCase(), value.getClass(), value ) );
    }
    try {
      switch ( targetType ) {
        case ValueMetaInterface.TYPE_NUMBER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_STRING:
          // The result is the address text from getHostAddress. A hostname therefore turns into
          // the text of the address it resolves to, and a literal address comes back in Java's own
          // textual form rather than exactly as written.
          returnVal = InetAddress.getByName( (String) value ).getHostAddress();
          break;
        case ValueMetaInterface.TYPE_DATE:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BOOLEAN:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INTEGER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BIGNUMBER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_TIMESTAMP:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BINARY:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INET:
          // A host that does not resolve ends in an error here too.
          returnVal = InetAddress.getByName( value.toString() );
          break;
        default:
          break;
      }
    } catch ( Exception exception ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_TRYING_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_STRING ), value, exception.getClass(),
          exception.getMessage() ), exception );
    }
    return returnVal;
  }

  /**
   * Converts a BINARY value read as either a ByteBuffer or a byte array. Only the BINARY target
   * produces a value; the other listed targets throw.
   */
  protected static Object convertFromBinaryMetaInterface( int targetType, Object value ) {
    Object returnVal = value;
    if ( value == null ) {
      return value;
    }
    if ( !( ( value instanceof ByteBuffer ) || ( value instanceof byte[] ) ) ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_EXPECTING_VALUE, TYPE_BYTE_BUFFER, value
          .getClass(), value ) );
    }
    try {
      switch ( targetType ) {
        case ValueMetaInterface.TYPE_NUMBER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_NUMBER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_STRING:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_STRING ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_DATE:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_DATE ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BOOLEAN:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BOOLEAN ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INTEGER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INTEGER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BIGNUMBER:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BIGNUMBER ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_TIMESTAMP:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_TIMESTAMP ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_INET:
          return handleConversionError( BaseMessages.getString( PKG, ERROR_CAN_NOT_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_BINARY ), ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_INET ), value.getClass(), value ) );
        case ValueMetaInterface.TYPE_BINARY:
          if ( value instanceof byte[] ) {
            // The same array is returned, not a copy, so later writes to it show in the result.
            returnVal = value;
          } else {
            // array() returns the whole backing array, ignoring position and limit. It throws for
            // read-only buffers and for buffers with no accessible array, and the catch turns that
            // into a conversion error.
            returnVal = ( (ByteBuffer) value ).array();
          }
          break;
        // Target types with no case return the buffer or array exactly as given.
        default:
          break;
      }
    } catch ( Exception exception ) {
      return handleConversionError( BaseMessages.getString( PKG, ERROR_TRYING_CONVERT_TYPES, ValueMetaInterface
              .getTypeDescription( ValueMetaInterface.TYPE_STRING ), value, exception.getClass(),
          exception.getMessage() ), exception );
    }
    return returnVal;
  }

  /**
   * Shorthand for an error with no underlying cause, used by the class and pair checks.
   */
  protected static Object handleConversionError( String errorMessage ) {
    return handleConversionError( errorMessage, null );
  }

  /**
   * Declared to return Object so that callers can write return handleConversionError(...) in
   * switch cases and value-returning methods, although it never returns normally.
   */
  protected static Object handleConversionError( String errorMessage, Exception exception ) {
    // Every failure path in this class ends here, so a rejected or failed conversion reaches the
    // caller as this error, with the message and the exception as its cause.
    throw new IllegalArgumentException( errorMessage, exception );
  }
}
