/*
 * Converts row values in both directions between PDI rows and Spark rows for file-format steps,
 * and builds the Spark schema for them. Each column is a FormatField triple: the PDI field, a
 * staging PDI field whose type the format can hold, and the Spark field. A subclass must fill
 * formatFields with generateInputFormatFields or generateOutputFormatFields before mapValuesTo,
 * mapValuesFrom or schema are called. On write, a value is defaulted if null, converted to the
 * staging type, then run through the Spark field's object converter. On read, a Spark value is
 * normalized into the staging type and then converted to the final PDI type.
 */
package org.pentaho.di.engine.spark.impl.typehandling;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaConversionException;
import org.pentaho.di.core.row.value.ValueMetaConverter;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.engine.spark.api.Field;
import org.pentaho.di.engine.spark.api.FormatField;
import org.pentaho.di.engine.spark.api.IFormatDataType;
import org.pentaho.di.engine.spark.api.IFormatDataTypeProvider;
import org.pentaho.di.engine.spark.api.IObjectConverter;
import org.pentaho.di.engine.spark.api.SparkDataType;
import org.pentaho.di.engine.spark.api.SparkEngineException;
import org.pentaho.di.engine.spark.api.TypeMapper;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.hadoop.shim.api.format.IFormatInputField;
import org.pentaho.hadoop.shim.api.format.IFormatOutputField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormatStructTypeMapper implements TypeMapper<StructType> {

  static final long serialVersionUID = -687001492234005033L;

  private static final String ERROR_NO_MATCH_INPUT = "ERROR.No_Matching_Input";
  protected IFormatDataTypeProvider iFormatDataTypeProvider;
  /**
   * getSparkType swaps any Spark type equal to this decimal(18,4) for a decimal sized from the
   * field's length and precision.
   */
  static final DataType DEFAULT_DECIMAL_TYPE = DataTypes.createDecimalType( 18, 4 );
  protected List<FormatField> formatFields;
  /**
   * Shared by every conversion in this mapper; its date pattern, and on write its precision, are
   * set just before each call.
   */
  ValueMetaConverter valueMetaConverter = new ValueMetaConverter();
  private static final Logger LOG = LoggerFactory.getLogger( FormatStructTypeMapper.class );

  @Override
  public Object[] mapValuesTo( Object[] vals ) {

    // Throws NullPointerException if no generate method has run yet or the row is null.
    preconditions( vals );
    Object[] objects = new Object[ formatFields.size() ];
    // Reads each value at the PDI ordinal and writes it at the Spark ordinal. For example, with
    // incoming row [id, name] and only name written, vals[1] lands in objects[0].
    for ( FormatField formatField : formatFields ) {
      objects[ formatField.getSparkField().getColumnOrdinal() ] =
        typeToSparkCompatible( vals[ formatField.getPdiField().getColumnOrdinal() ], formatField );
    }
    return objects;
  }

  @Override
  public Object[] mapValuesFrom( StructType schema, Object[] vals ) {
    preconditions( vals );
    StructField[] structFields = schema.fields();

    // Output follows formatFields order, which is the order of the configured input fields. Each
    // value and its type come from the file column index found by name. With configured fields [b,
    // a] and file schema [a, b], entry 0 reads vals[1].
    return IntStream
      .range( 0, formatFields.size() )
      .mapToObj( index -> sparkToPdiConversion(
        vals[ getSparkIndex( index ) ], structFields[ getSparkIndex( index ) ].dataType(), formatFields.get( index ) ) )
      .collect( Collectors.toList() ).toArray();
  }

  private int getSparkIndex( int pdiIndex ) {
    return formatFields.get( pdiIndex ).getSparkField().getColumnOrdinal();
  }

  @Override
  public StructType schema() {
    StructType structType = getStructType();
    LOG.debug( "Schema:  " + structType );
    return structType;
  }

  /**
   * Builds one triple per output field, in output order. The matching incoming field is the first
   * one with the same name. An output field with no match throws SparkEngineException. All three
   * fields are given the inverse of allowSettingNullable as their nullable flag.
   */
  protected List<FormatField> generateOutputFormatFields(
    List<? extends IFormatOutputField> formatOutputFields,
    List<Field> incomingPdiFields,
    boolean allowSettingNullable ) {
    formatFields = new ArrayList<>();
    int outputColumnOrdinal = 0;
    for ( IFormatOutputField formatOutputField : formatOutputFields ) {
      Field correspondingPdiField = incomingPdiFields.stream()
        .filter( f -> f.getName().equals( formatOutputField.getPentahoFieldName() ) )
        .findFirst()
        .orElseThrow( () -> new SparkEngineException(
          msg( ERROR_NO_MATCH_INPUT, formatOutputField.getPentahoFieldName() ) ) );
      // nullValToDefault reads ifNull from this copy of the incoming field. A missing default
      // becomes an empty string.
      Field pdiField = Field.FieldBuilder.builder()
        .field( correspondingPdiField )
        .nullable( !allowSettingNullable )
        .ifNull( formatOutputField.getDefaultValue() == null ? "" : formatOutputField.getDefaultValue() ).build();

      IFormatDataType iFormatDataType =
        iFormatDataTypeProvider.getDataType( formatOutputField.getFormatType() );
      // The format's scale goes into PDI precision and the format's precision into PDI length. The
      // ordinal counts output fields, so the staging and Spark columns are numbered 0, 1, 2 in
      // output order.
      Field stagingPdiField = Field.FieldBuilder.builder()
        .name( formatOutputField.getPentahoFieldName() )
        .path( formatOutputField.getFormatFieldName() )
        .nullable( !allowSettingNullable )
        .ifNull( formatOutputField.getDefaultValue() == null ? "" : formatOutputField.getDefaultValue() )
        .type( iFormatDataType.getPdiType() )
        .precision( formatOutputField.getScale() )
        .length( formatOutputField.getPrecision() )
        .dateFormat( pdiField.getDateFormat() )
        .columnOrdinal( outputColumnOrdinal++ )
        .build();
      // Unlike the PDI fields, ifNull here keeps a null default. The object converter is applied
      // last in typeToSparkCompatible.
      Field sparkField = Field.FieldBuilder.builder()
        .name( formatOutputField.getFormatFieldName() )
        .path( formatOutputField.getFormatFieldName() )
        .nullable( !allowSettingNullable )
        .ifNull( formatOutputField.getDefaultValue() )
        .type( iFormatDataType.getSparkSqlType() )
        .precision( formatOutputField.getScale() )
        .length( formatOutputField.getPrecision() )
        .dateFormat( pdiField.getDateFormat() )
        .columnOrdinal( stagingPdiField.getColumnOrdinal() )
        .objectConverter( iFormatDataType.getSparkOutputConverter() )
        .build();
      formatFields.add( new FormatField( pdiField, stagingPdiField, sparkField ) );
    }
    return formatFields;
  }

  protected List<FormatField> generateInputFormatFields(
    IFormatInputField[] formatInputFields,
    StructType schema ) {
    return generateInputFormatFields( Arrays.asList( formatInputFields ), schema );
  }

  /**
   * Builds one triple per configured input field. The Spark ordinal is the index of the schema
   * column whose name matches the format field name exactly, and a missing column throws
   * RuntimeException. The staging and PDI ordinals are the position in the configured list.
   */
  protected List<FormatField> generateInputFormatFields(
    List<? extends IFormatInputField> formatInputFields,
    StructType schema ) {
    formatFields = new ArrayList<>();
    StructField[] structFields = schema.fields();
    int inputColumnOrdinal = 0;
    for ( IFormatInputField field : formatInputFields ) {
      int fileOrdinal = IntStream.range( 0, structFields.length )
        .filter( x -> structFields[ x ].name().equals( field.getFormatFieldName() ) )
        .findFirst().orElseThrow( () -> new RuntimeException( msg( ERROR_NO_MATCH_INPUT,
          field.getFormatFieldName() ) ) );
      IFormatDataType iFormatDataType =
        iFormatDataTypeProvider.getDataType( field.getFormatType() );
      Field sparkField = Field.FieldBuilder.builder().path( field.getFormatFieldName() )
        .name( field.getPentahoFieldName() )
        .type( field.getFormatType() )
        .columnOrdinal( fileOrdinal )
        .build();
      Field stagingPdiField = Field.FieldBuilder.builder().path( field.getFormatFieldName() )
        .name( field.getPentahoFieldName() )
        .type( iFormatDataType.getPdiType() )
        .columnOrdinal( inputColumnOrdinal )
        .build();
      // A blank or absent string format falls back to the default PDI date mask. This format is
      // later the date pattern for staging-to-PDI conversion.
      SimpleDateFormat dateFormat = new SimpleDateFormat( ValueMetaBase.DEFAULT_DATE_FORMAT_MASK );
      String stringFormat = field.getStringFormat();
      if ( stringFormat != null && stringFormat.trim().length() > 0 ) {
        dateFormat = new SimpleDateFormat( stringFormat );
      }
      Field pdiField = Field.FieldBuilder.builder().path( field.getFormatFieldName() )
        .name( field.getPentahoFieldName() )
        .type( field.getPentahoType() )
        .columnOrdinal( inputColumnOrdinal )
        .dateFormat( dateFormat )
        .build();
      inputColumnOrdinal++;
      formatFields.add( new FormatField( pdiField, stagingPdiField, sparkField ) );
    }

    return formatFields;
  }

  @Override
  public StructType schemaForRead() {
    throw new UnsupportedOperationException();
  }

  /**
   * First brings the Spark value into the staging PDI type, then converts it to the final PDI
   * type.
   */
  protected Object sparkToPdiConversion( Object value, DataType sparkSqlType, FormatField formatField ) {
    Object toRet = sparkToStaging( value, sparkSqlType, formatField );
    toRet = stagingToPdi( toRet, formatField );
    return toRet;
  }

  protected Object sparkToStaging( Object value, DataType sparkSqlType, FormatField formatField ) {
    Object toRet = value;
    if ( value == null ) {
      return null;
    }
    // Float goes through toString, so 1.1f becomes Double 1.1 rather than the widened
    // 1.100000023841858. Integer is widened to Long.
    if ( sparkSqlType == DataTypes.FloatType ) {
      toRet = Double.valueOf( toRet.toString() );
    } else if ( sparkSqlType == DataTypes.IntegerType ) {
      toRet = new Long( (int) toRet );
    }
    // Date and inet staging types are derived from the original Spark value and ignore the numeric
    // step above.
    if ( isDate( formatField.getStagingField().getType() ) ) {
      toRet = handleDate( sparkSqlType, value, formatField.getStagingField() );
    } else if ( formatField.getStagingField().getType() == ValueMetaInterface.TYPE_INET ) {
      toRet = handleAddress( sparkSqlType, value, formatField.getStagingField() );
    }
    return toRet;
  }

  /**
   * Converts only when the staging and final PDI types differ. If conversion fails, the error is
   * logged and the staging value is returned unchanged.
   */
  private Object stagingToPdi( Object value, FormatField formatField ) {
    Object toRet = value;
    if ( formatField.getStagingField().getType() != formatField.getPdiField().getType() ) {
      try {
        valueMetaConverter.setDatePattern( formatField.getPdiField().getDateFormat() );
        toRet =
          valueMetaConverter.convertFromSourceToTargetDataType(
            formatField.getStagingField().getType(), formatField.getPdiField().getType(), toRet );
      } catch ( ValueMetaConversionException e ) {
        LOG.error( "Could not convert from Staging Pdi type to final Pdi type", e );
      }
    }
    return toRet;
  }

  private Object typeToSparkCompatible( Object object, FormatField formatField ) {
    // Null passes through only when the staging field is nullable. Otherwise the PDI field's
    // ifNull default is parsed and written instead.
    if ( object == null && formatField.getStagingField().isNullable() ) {
      return null;
    }
    Object result = getStagedValue( object, formatField );
    // With no converter, an identity lambda is used. The intersection cast makes that lambda
    // Serializable.
    return Optional.ofNullable( formatField.getSparkField().getObjectConverter() )
      .orElse( (IObjectConverter & Serializable) o -> o )
      .apply( result );
  }

  /**
   * Converts from the PDI type to the staging type. Numbers with a positive staging precision are
   * converted even when the types match, so the converter applies that precision. On failure the
   * error is logged and the value is left unconverted.
   */
  private Object getStagedValue( Object object, FormatField formatField ) {
    Object result = object;
    if ( result == null ) {
      result = nullValToDefault( formatField.getPdiField() );
    }
    if ( formatField.getPdiField().getType() != formatField.getStagingField().getType()
      || ( formatField.getStagingField().getType() == ValueMetaInterface.TYPE_NUMBER && formatField.getStagingField().getPrecision() > 0 ) ) {
      try {
        valueMetaConverter.setPrecision( formatField.getStagingField().getPrecision() );
        valueMetaConverter.setDatePattern( formatField.getStagingField().getDateFormat() );
        result = valueMetaConverter.convertFromSourceToTargetDataType(
          formatField.getPdiField().getType(),
          formatField.getStagingField().getType(),
          result );
      } catch ( ValueMetaConversionException e ) {
        LOG.error( "Could not convert to Staging Pdi type.", e );
      }
    }
    return result;
  }

  /**
   * Parses the ifNull string, trimmed on both sides, with a value meta of the field's type, length
   * and precision. Date types need a non-null date format on the field, because its pattern
   * becomes the conversion mask. Plugin or value errors are wrapped in SparkEngineException.
   */
  private Object nullValToDefault( Field field ) {
    try {
      ValueMetaInterface valueMetaBase = ValueMetaFactory.createValueMeta( field.getName(), field.getType(),
        field.getLength(), field.getPrecision() );
      ValueMetaString stringValueMeta =  new ValueMetaString();
      if ( isDate( field.getType() ) ) {
        valueMetaBase.setConversionMask( field.getDateFormat().toPattern() );
        stringValueMeta.setConversionMask( field.getDateFormat().toPattern() );
      }
      return valueMetaBase.convertDataFromString( field.getIfNull().toString(), stringValueMeta, null, null,
        ValueMetaInterface.TRIM_TYPE_BOTH );
    } catch ( KettlePluginException | KettleValueException e ) {
      throw new SparkEngineException( e );
    }
  }

  private void preconditions( Object[] vals ) {
    Preconditions.checkNotNull( formatFields );
    Preconditions.checkNotNull( vals );
  }

  private Date handleDate( DataType sparkSqlType, Object value, Field field ) {
    if ( sparkSqlType == DataTypes.TimestampType ) {
      // Timestamps and dates pass through. Strings are parsed with the field's date format. Any
      // other Spark type throws.
      return (Timestamp) value;
    } else if ( sparkSqlType == DataTypes.DateType ) {
      return (Date) value;
    } else if ( sparkSqlType == DataTypes.StringType ) {
      return parseDate( (String) value, field );
    } else {
      throw new RuntimeException(
        msg( "ERROR.Unexpected_Type", sparkSqlType, ValueMetaBase.getTypeDesc( field.getType() ), field.getName() ) );
    }
  }

  /**
   * Only BinaryType is accepted. The bytes go to InetAddress.getByAddress, and a byte array it
   * rejects turns into a RuntimeException carrying its message. Any other Spark type throws the
   * unexpected-type error.
   */
  private InetAddress handleAddress( DataType sparkSqlType, Object value, Field field ) {
    try {
      if ( sparkSqlType == DataTypes.BinaryType ) {
        return value == null ? null : InetAddress.getByAddress( (byte[]) value );
      }
    } catch ( UnknownHostException e ) {
      throw new RuntimeException( e.getMessage() );
    }
    throw new RuntimeException(
      msg( "ERROR.Unexpected_Type", sparkSqlType, ValueMetaBase.getTypeDesc( field.getType() ), field.getName() ) );
  }

  /**
   * True for both PDI Date and Timestamp types.
   */
  public boolean isDate( int kettleType ) {
    return kettleType == ValueMetaInterface.TYPE_DATE || kettleType == ValueMetaInterface.TYPE_TIMESTAMP;
  }

  /**
   * Uses the field's own SimpleDateFormat. A string that does not parse is rethrown as
   * RuntimeException.
   */
  private Date parseDate( String value, Field field ) {
    try {
      return field.getDateFormat().parse( value );
    } catch ( ParseException e ) {
      throw new RuntimeException( e );
    }
  }

  /**
   * One StructField per format field, in formatFields order, named and flagged nullable from the
   * Spark field.
   */
  private StructType getStructType() {
    List<StructField> structFields = formatFields.stream()
      .map( formatField -> DataTypes.createStructField( formatField.getSparkField().getName(),
        getSparkType( formatField ),
        formatField.getSparkField().isNullable() ) )
      .collect( Collectors.toList() );
    return DataTypes.createStructType( structFields );
  }

  private static DataType getSparkType( FormatField formatField ) {
    // The Spark field's type code indexes SparkDataType.values. A code outside the array throws
    // IndexOutOfBoundsException with the not-found message.
    Preconditions.checkElementIndex( formatField.getSparkField().getType(), SparkDataType.values.length,
      msg( "ERROR.Spark_Datatype_Not_Found", formatField.getSparkField().getName(),
        formatField.getSparkField().getType() ) );
    DataType sparkDataType =
      SparkDataType.values[ formatField.getSparkField().getType() ].getDataType();
    if ( sparkDataType.sameType( DEFAULT_DECIMAL_TYPE ) ) {
      int length = formatField.getSparkField().getLength();
      int precision = formatField.getSparkField().getPrecision();
      // Scale is clamped to the range 0 to length. Length 10 with precision 12 gives
      // decimal(10,10), and length 10 with precision -1 gives decimal(10,0). A length of 0 or less
      // keeps decimal(18,4).
      if ( length > 0 ) {
        precision = precision > length ? length : precision;
        return DataTypes.createDecimalType( length, precision < 0 ? 0 : precision );
      }
    }
    return sparkDataType;
  }

  /**
   * Turns row metadata into fields whose column ordinal is their position in the row.
   * generateOutputFormatFields uses those ordinals to read incoming values.
   */
  public static List<Field> from( RowMetaInterface rowMeta ) {
    ArrayList<Field> fields = new ArrayList<>();
    for ( int i = 0; i < rowMeta.size(); i++ ) {
      ValueMetaInterface valueMeta = rowMeta.getValueMeta( i );
      int type = valueMeta.getType();
      Field.FieldBuilder builder = Field.builder()
        .name( rowMeta.getFieldNames()[ i ] )
        .type( type )
        .precision( valueMeta.getPrecision() )
        .length( valueMeta.getLength() )
        .columnOrdinal( i );
      // Set the format mask from the valueMeta, can't leave it null.
      if ( type == ValueMetaInterface.TYPE_DATE || type == ValueMetaInterface.TYPE_TIMESTAMP ) {
        // A date or timestamp field without a format mask throws IllegalArgumentException.
        Preconditions.checkArgument( valueMeta.getFormatMask() != null );
        builder.dateFormat( valueMeta.getDateFormat() );
      }
      fields.add( builder.build() );
    }
    return fields;
  }

  /**
   * Message keys are looked up in the bundle of the TypeMapper package.
   */
  protected static String msg( String key, Object... args ) {
    return BaseMessages.getString( TypeMapper.class, key, args );
  }

}
