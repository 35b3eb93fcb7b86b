// Stand-in for the host's value converter: converts one value from a host type to another (String, Number,
// Integer, BigNumber, Date, Timestamp, Boolean, Binary, Internet address). Dates are read and written as
// text with the date pattern (yyyy/MM/dd HH:mm:ss.SSS unless set); a Number target is rounded to the
// precision when one above zero is set. Serializable: it travels to Spark tasks inside the engine's type
// mappers.
package org.pentaho.di.core.row.value;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.pentaho.di.core.row.ValueMetaInterface;

public class ValueMetaConverter implements Serializable {

  private static final long serialVersionUID = 1L;

  private SimpleDateFormat datePattern = new SimpleDateFormat( ValueMetaBase.DEFAULT_DATE_FORMAT_MASK );
  private int precision;

  public void setDatePattern( SimpleDateFormat datePattern ) {
    this.datePattern = datePattern == null ? new SimpleDateFormat( ValueMetaBase.DEFAULT_DATE_FORMAT_MASK )
      : datePattern;
  }

  public void setPrecision( int precision ) {
    this.precision = precision;
  }

  /**
   * The sourceType argument is used only in the error message: this stub picks the conversion from
   * the runtime class of value and the target type, unlike the host converter, which branches
   * first on the declared source type.
   */
  public Object convertFromSourceToTargetDataType( int sourceType, int targetType, Object value )
    throws ValueMetaConversionException {
    if ( value == null ) {
      return null;
    }
    try {
      switch ( targetType ) {
        case ValueMetaInterface.TYPE_STRING:
          return toText( value );
        case ValueMetaInterface.TYPE_NUMBER:
          double number = value instanceof String ? Double.parseDouble( ( (String) value ).trim() ) : toNumber( value );
          return precision > 0
            ? BigDecimal.valueOf( number ).setScale( precision, RoundingMode.HALF_UP ).doubleValue() : number;
        case ValueMetaInterface.TYPE_INTEGER:
          return value instanceof String ? Long.parseLong( ( (String) value ).trim() ) : (long) toNumber( value );
        case ValueMetaInterface.TYPE_BIGNUMBER:
          if ( value instanceof BigDecimal ) {
            return value;
          }
          return value instanceof Long || value instanceof Integer ? BigDecimal.valueOf( ( (Number) value ).longValue() )
            : new BigDecimal( value instanceof String ? ( (String) value ).trim() : String.valueOf( toNumber( value ) ) );
        case ValueMetaInterface.TYPE_DATE:
          return new Date( toMillis( value ) );
        case ValueMetaInterface.TYPE_TIMESTAMP:
          if ( value instanceof Timestamp ) {
            return value;
          }
          return new Timestamp( toMillis( value ) );
        case ValueMetaInterface.TYPE_BOOLEAN:
          if ( value instanceof Boolean ) {
            return value;
          }
          if ( value instanceof Number ) {
            return ( (Number) value ).doubleValue() != 0;
          }
          if ( value instanceof String ) {
            String s = ( (String) value ).trim();
            return "Y".equalsIgnoreCase( s ) || "true".equalsIgnoreCase( s ) || "yes".equalsIgnoreCase( s )
              || "1".equals( s );
          }
          break;
        case ValueMetaInterface.TYPE_BINARY:
          if ( value instanceof byte[] ) {
            return value;
          }
          if ( value instanceof InetAddress ) {
            return ( (InetAddress) value ).getAddress();
          }
          return toText( value ).getBytes( StandardCharsets.UTF_8 );
        case ValueMetaInterface.TYPE_INET:
          if ( value instanceof InetAddress ) {
            return value;
          }
          if ( value instanceof byte[] ) {
            return InetAddress.getByAddress( (byte[]) value );
          }
          if ( value instanceof String ) {
            return InetAddress.getByName( ( (String) value ).trim() );
          }
          break;
        default:
          return value;
      }
    } catch ( Exception e ) {
      throw new ValueMetaConversionException( message( sourceType, targetType, value ), e );
    }
    throw new ValueMetaConversionException( message( sourceType, targetType, value ), null );
  }

  private static String message( int sourceType, int targetType, Object value ) {
    return "Can't convert " + ValueMetaInterface.getTypeDescription( sourceType ) + " value [" + value + "] ("
      + value.getClass().getName() + ") to " + ValueMetaInterface.getTypeDescription( targetType );
  }

  private String toText( Object value ) {
    if ( value instanceof Date ) {
      return datePattern.format( (Date) value );
    }
    if ( value instanceof BigDecimal ) {
      return ( (BigDecimal) value ).toPlainString();
    }
    if ( value instanceof byte[] ) {
      return new String( (byte[]) value, StandardCharsets.UTF_8 );
    }
    if ( value instanceof InetAddress ) {
      return ( (InetAddress) value ).getHostAddress();
    }
    return value.toString();
  }

  private static double toNumber( Object value ) {
    if ( value instanceof Number ) {
      return ( (Number) value ).doubleValue();
    }
    if ( value instanceof Date ) {
      return ( (Date) value ).getTime();
    }
    if ( value instanceof Boolean ) {
      return (Boolean) value ? 1 : 0;
    }
    throw new IllegalArgumentException( "not a number" );
  }

  private long toMillis( Object value ) throws Exception {
    if ( value instanceof Date ) {
      return ( (Date) value ).getTime();
    }
    if ( value instanceof Number ) {
      return ( (Number) value ).longValue();
    }
    if ( value instanceof String ) {
      return datePattern.parse( ( (String) value ).trim() ).getTime();
    }
    throw new IllegalArgumentException( "not a date" );
  }
}
