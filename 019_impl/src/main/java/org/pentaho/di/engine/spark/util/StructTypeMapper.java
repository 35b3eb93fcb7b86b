package org.pentaho.di.engine.spark.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.engine.spark.api.Field;
import org.pentaho.di.engine.spark.api.SparkDataType;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.engine.spark.api.TypeMapper;

/**
 * Maps host rows (described by a row meta) to Spark SQL rows and back, one column per field in
 * row-meta order. Host String and Internet address fields are Spark strings, Integer is long,
 * Number is double, BigNumber is decimal, Date and Timestamp are timestamps, Boolean and Binary
 * keep their kind. For reading text (CSV) every column is a string, converted to the field's type
 * with the field's own format when mapped back.
 */
public class StructTypeMapper implements TypeMapper<StructType> {

  private static final long serialVersionUID = 2687364925781093265L;

  /** the row meta travels (to Spark tasks) as its XML */
  private transient RowMetaInterface rowMeta;
  private final String rowMetaXml;

  public StructTypeMapper( RowMetaInterface rowMeta ) {
    this.rowMeta = rowMeta;
    try {
      this.rowMetaXml = rowMeta.getMetaXML();
    } catch ( IOException e ) {
      throw new UncheckedIOException( e );
    }
  }

  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    try {
      rowMeta = new RowMeta( XMLHandler.getSubNode( XMLHandler.loadXMLString( rowMetaXml ), RowMeta.XML_META_TAG ) );
    } catch ( KettleException e ) {
      throw new IOException( e );
    }
  }

  @Override public StructType schema() {
    return DataTypes.createStructType( Arrays.stream( rowMeta.getFieldNames() )
      .map( name -> field( name, sparkType( rowMeta.getValueMeta( rowMeta.indexOfValue( name ) ).getType() ) ) )
      .toArray( StructField[]::new ) );
  }

  @Override public StructType schemaForRead() {
    return DataTypes.createStructType( Arrays.stream( rowMeta.getFieldNames() )
      .map( name -> field( name, DataTypes.StringType ) ).toArray( StructField[]::new ) );
  }

  private static StructField field( String name, DataType type ) {
    return DataTypes.createStructField( name, type, true );
  }

  static DataType sparkType( int hostType ) {
    switch ( hostType ) {
      case ValueMetaInterface.TYPE_INTEGER:
        return DataTypes.LongType;
      case ValueMetaInterface.TYPE_NUMBER:
        return DataTypes.DoubleType;
      case ValueMetaInterface.TYPE_BIGNUMBER:
        return SparkDataType.DECIMAL_TYPE.getDataType();
      case ValueMetaInterface.TYPE_DATE:
      case ValueMetaInterface.TYPE_TIMESTAMP:
        return DataTypes.TimestampType;
      case ValueMetaInterface.TYPE_BOOLEAN:
        return DataTypes.BooleanType;
      case ValueMetaInterface.TYPE_BINARY:
        return DataTypes.BinaryType;
      default:
        return DataTypes.StringType;
    }
  }

  /** host values -> Spark values */
  @Override public Object[] mapValuesTo( Object[] inputValues ) {
    Object[] values = new Object[ rowMeta.size() ];
    for ( int i = 0; i < values.length && inputValues != null && i < inputValues.length; i++ ) {
      Object value = inputValues[ i ];
      if ( value instanceof Date && !( value instanceof Timestamp ) ) {
        value = new Timestamp( ( (Date) value ).getTime() );
      } else if ( value instanceof InetAddress ) {
        value = ( (InetAddress) value ).getHostAddress();
      } else if ( value != null && sparkType( rowMeta.getValueMeta( i ).getType() ) == DataTypes.StringType ) {
        value = value.toString();
      }
      values[ i ] = value;
    }
    return values;
  }

  /**
   * One field per value of the row meta: name, host type, length, precision, the position in the row as
   * ordinal, and the date format of date fields.
   */
  public static List<Field> from( RowMetaInterface rowMeta ) {
    List<Field> fields = new ArrayList<>();
    for ( int i = 0; i < rowMeta.size(); i++ ) {
      fields.add( field( rowMeta.getValueMeta( i ), i ) );
    }
    return fields;
  }

  /** The field of that name in the row meta (see from), or null when there is none. */
  public static Field fromField( String fieldName, RowMetaInterface rowMeta ) {
    int index = rowMeta.indexOfValue( fieldName );
    return index < 0 ? null : field( rowMeta.getValueMeta( index ), index );
  }

  private static Field field( ValueMetaInterface valueMeta, int ordinal ) {
    Field.FieldBuilder builder = Field.builder().name( valueMeta.getName() ).type( valueMeta.getType() )
      .length( valueMeta.getLength() ).precision( valueMeta.getPrecision() ).columnOrdinal( ordinal );
    if ( valueMeta.getType() == ValueMetaInterface.TYPE_DATE || valueMeta.getType() == ValueMetaInterface.TYPE_TIMESTAMP ) {
      builder.dateFormat( valueMeta.getDateFormat() );
    }
    return builder.build();
  }

  /** Spark values (of the given schema) -> host values of the row meta's types */
  @Override public Object[] mapValuesFrom( StructType templateSchema, Object[] inputValues ) {
    Object[] values = new Object[ rowMeta.size() ];
    for ( int i = 0; i < values.length && i < inputValues.length; i++ ) {
      values[ i ] = toHost( rowMeta.getValueMeta( i ), inputValues[ i ] );
    }
    return values;
  }

  private Object toHost( ValueMetaInterface valueMeta, Object value ) {
    if ( value == null ) {
      return null;
    }
    try {
      if ( value instanceof String && valueMeta.getType() != ValueMetaInterface.TYPE_STRING ) {
        // text read as string: converted with the field's format (mask, decimal/grouping symbols)
        ValueMetaInterface stringMeta = valueMeta.clone();
        stringMeta.setType( ValueMetaInterface.TYPE_STRING );
        return valueMeta.convertDataFromString( (String) value, stringMeta, null, null,
          ValueMetaInterface.TRIM_TYPE_BOTH );
      }
    } catch ( KettleValueException e ) {
      throw new IllegalArgumentException( e.getMessage(), e );
    }
    switch ( valueMeta.getType() ) {
      case ValueMetaInterface.TYPE_INTEGER:
        return ( (Number) value ).longValue();
      case ValueMetaInterface.TYPE_NUMBER:
        return ( (Number) value ).doubleValue();
      case ValueMetaInterface.TYPE_BIGNUMBER:
        return value instanceof BigDecimal ? value : new BigDecimal( value.toString() );
      case ValueMetaInterface.TYPE_DATE:
        return new Date( ( (Date) value ).getTime() );
      case ValueMetaInterface.TYPE_STRING:
        return value.toString();
      default:
        return value;
    }
  }
}
