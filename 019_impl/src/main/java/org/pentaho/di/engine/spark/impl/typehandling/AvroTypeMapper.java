package org.pentaho.di.engine.spark.impl.typehandling;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.pentaho.big.data.kettle.plugins.formats.avro.input.AvroInputField;
import org.pentaho.big.data.kettle.plugins.formats.avro.output.AvroOutputField;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.engine.spark.api.Field;
import org.pentaho.di.engine.spark.api.FormatField;
import org.pentaho.di.engine.spark.api.IFormatDataType;
import org.pentaho.di.engine.spark.api.IFormatDataTypeProvider;
import org.pentaho.di.engine.spark.api.SparkEngineException;
import org.pentaho.hadoop.shim.api.format.IAvroInputField;
import org.pentaho.hadoop.shim.api.format.IFormatInputField;
import org.pentaho.hadoop.shim.api.format.IFormatOutputField;

/**
 * Builds one FormatField per configured field. Each holds the PDI view, a staging view used by the
 * shared conversion code, and the Spark/Avro view, for reading or for writing Avro.
 */
public class AvroTypeMapper extends FormatStructTypeMapper {

  private static final String ERROR_NO_MATCH_INPUT = "ERROR.No_Matching_Input";

  /**
   * Format type numbers from the step configuration are looked up here as AvroSpec.DataType ids.
   */
  IFormatDataTypeProvider iFormatDataTypeProvider = new FormatDataTypeProvider( AvroSpec.DataType.class );

  /**
   * Constructor for reading in avro record of any source.
   *
   * @param avroInputFields
   * @param schema
   * @param dataTypeEnumeration
   */
  public AvroTypeMapper( IAvroInputField[] avroInputFields, StructType schema,
    Class<? extends IFormatDataType> dataTypeEnumeration ) {

    generateInputFormatFields( avroInputFields, schema );
  }

  /**
   * Constructor for writing out avro records to any location.
   *
   * @param avroInputFields
   * @param avroOutputFields
   * @param allowNullables
   * @param dataTypeEnumeration
   */
  public AvroTypeMapper( RowMetaInterface avroInputFields, List<AvroOutputField> avroOutputFields,
                         boolean allowNullables, Class<? extends IFormatDataType> dataTypeEnumeration ) {

    List<Field> incomingPdiFields = from( avroInputFields );
    generateOutputFormatFields( avroOutputFields, incomingPdiFields, allowNullables );
  }

  @Override protected List<FormatField> generateOutputFormatFields(
          List<? extends IFormatOutputField> formatOutputFields,
          List<Field> incomingPdiFields,
          boolean allowSettingNullable ) {

    // Rebuilt on each call, so a repeated call replaces the previous fields instead of appending.
    formatFields = new ArrayList<>();

    // Output ordinals follow the order of the configured output fields, not the position of the
    // field in the incoming stream.
    int outputColumnOrdinal = 0;
    // This procedure builds potentially 3 separate Fields objects.
    //
    // pdiField :
    //    These are fields that represent the incoming pdi metadata.
    //    This field may have out of date or incorrect pdi data.  It is the user's job to make sure
    //    the incoming metadata is correct.  A pdi transform does not automatically flow type information
    //    from one step to the next.
    //
    // stagingPdiField:
    //    These fields represent the fields so we can call our common conversion code and have a
    //    "natural" representation to pass to our conversion code.  This is NOT the pdi metadata
    //    as the user may have set other weird things on the PDI metadata.
    //
    // sparkField:
    //    These are the Fields objects that represent the Avro Field object.
    //
    for ( IFormatOutputField formatOutputField : formatOutputFields ) {

      // The first incoming field with the same name wins. A missing name stops the build with
      // SparkEngineException.
      Field correspondingPdiField =
              incomingPdiFields.stream()
                      .filter( f -> f.getName().equals( formatOutputField.getPentahoFieldName() ) )
                      .findFirst()
                      .orElseThrow( () -> new SparkEngineException( msg( ERROR_NO_MATCH_INPUT,
                              formatOutputField.getPentahoFieldName() ) ) );

      Field pdiField =
              Field.FieldBuilder.builder()
                      .field( correspondingPdiField )
                          .nullable( !allowSettingNullable )
                          // A missing default value becomes an empty string.
                          .ifNull( formatOutputField.getDefaultValue() == null
                                       ? ""
                                       : formatOutputField.getDefaultValue() )
                      .build();

      // getFormatType() must be a valid AvroSpec id, otherwise IndexOutOfBoundsException.
      IFormatDataType iFormatDataType = iFormatDataTypeProvider.getDataType( formatOutputField.getFormatType() );

      // Scale feeds PDI precision and precision feeds PDI length, following the PDI meaning of
      // precision as decimal places and length as total digits.
      Field stagingPdiField =
              Field.FieldBuilder.builder()
                      .name( formatOutputField.getPentahoFieldName() ) // This is name for the incoming PDI stream.
                      .path( formatOutputField.getFormatFieldName() ) // The name of the field in the output
                          .nullable( !allowSettingNullable )
                          .ifNull( formatOutputField.getDefaultValue() == null
                                ? ""
                                : formatOutputField.getDefaultValue() )
                          .type( iFormatDataType.getPdiType() )
                          .precision( formatOutputField.getScale() )
                          .length( formatOutputField.getPrecision() )
                          .dateFormat( pdiField.getDateFormat() )
                          .columnOrdinal( outputColumnOrdinal++ )
                          .build();

      // Unlike the two PDI views, the default is passed as is and may stay null. The ordinal is
      // copied from the staging field so the two stay aligned.
      Field sparkField =
              Field.FieldBuilder.builder()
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

  /**
   * Reads the PDI type number between the first two "_delimiter_" markers. Example:
   * "a_delimiter_5_delimiter_x" gives index 1 + 11 = 12, leaving "5_delimiter_x", and so returns
   * 5. A name without the second marker throws StringIndexOutOfBoundsException, and non-digits
   * throw NumberFormatException.
   */
  private int getPdiTypeFromHackedFieldName( String hackedFieldName ) {

    int startingIndex = hackedFieldName.indexOf( "_delimiter_" ) + "_delimiter".length() + 1;
    String tmpString = hackedFieldName.substring( startingIndex );
    int endingIndex = tmpString.indexOf( "_delimiter_" );
    tmpString = tmpString.substring( 0, endingIndex );
    return Integer.parseInt( tmpString );

  }

  /*
    This is used during input when the field names of a legacy avro file carry the pdi type
    of the field, so that the pdi type can be mapped to an avro type.
   */
  public int convertToAvroType( int pdiType ) {

    // Dates become plain Avro ints (day counts) and timestamps plain longs, with no logical type.
    // Big numbers become doubles and may lose digits.
    switch ( pdiType ) {

      // DataType.NULL.getId()
      case ValueMetaInterface.TYPE_NONE:
        return AvroSpec.DataType.NULL.getId();

      // DataType.BOOLEAN.getId()
      case ValueMetaInterface.TYPE_BOOLEAN:
        return AvroSpec.DataType.BOOLEAN.getId();

      // DataType.LONG.getId()
      case ValueMetaInterface.TYPE_INTEGER:
      case ValueMetaInterface.TYPE_TIMESTAMP:
        return AvroSpec.DataType.LONG.getId();

      case ValueMetaInterface.TYPE_DATE:
        return AvroSpec.DataType.INTEGER.getId();

      // DataType.DOUBLE.getId()
      case ValueMetaInterface.TYPE_NUMBER:
      case ValueMetaInterface.TYPE_BIGNUMBER:
        return AvroSpec.DataType.DOUBLE.getId();

      // DataType.STRING.getId()
      case ValueMetaInterface.TYPE_STRING:
      case ValueMetaInterface.TYPE_INET:
        return AvroSpec.DataType.STRING.getId();

      // DataType.BYTES.getId()
      case ValueMetaInterface.TYPE_BINARY:
        return AvroSpec.DataType.BYTES.getId();

      default:
        // Any unlisted PDI type is read as NULL.
        return AvroSpec.DataType.NULL.getId();

    }

  }

  @Override protected List<FormatField> generateInputFormatFields(
          List<? extends IFormatInputField> formatInputFields, StructType schema ) {

    formatFields = new ArrayList<>();

    // This flag is set if the user's input avro file has the _delimiter_ oddity in its field names.
    StructField[] structFields = schema.fields();
    // Only the first schema field and the first configured field are checked, so the whole file is
    // assumed to follow the same naming.
    boolean isLegacyAvroFile = structFields.length > 0
                                && structFields[0].name().contains( "_delimiter_" );

    // This flag is set if the configured input field names have the _delimiter_ oddity.
    boolean isLegacyFieldNames = formatInputFields.size() > 0
                                    && formatInputFields.get( 0 ).getFormatFieldName().contains( "_delimiter_" );

    int avroFileOrdinal;
    int inputColumnOrdinal = 0;
    for ( IFormatInputField field : formatInputFields ) {

      // Legacy files have field names like: firstName_delimiter_2_delimiter_...
      // so only the part before the delimiter is compared with the configured field name.

      IntPredicate filterTest = null;
      avroFileOrdinal = -1;
      // Names match exactly when both sides use the same style. When only one side is legacy, just
      // the part of its name before the first marker is compared.
      if ( isLegacyAvroFile == isLegacyFieldNames ) {
        filterTest = x -> structFields[x].name().equals( field.getFormatFieldName() );
      } else if ( isLegacyAvroFile ) {
        filterTest = x -> structFields[x].name()
                            .substring( 0, structFields[x].name().indexOf( "_delimiter_" ) )
                            .equals( field.getFormatFieldName() );
      } else {
        filterTest = x -> structFields[x].name()
                            .equals( field.getFormatFieldName()
                              .substring( 0, field.getFormatFieldName().indexOf( "_delimiter_" ) ) );
      }
      // The first matching schema field gives the file position. No match throws RuntimeException.
      avroFileOrdinal = IntStream.range( 0, structFields.length )
                          .filter( filterTest )
                          .findFirst()
                          .orElseThrow( () -> new RuntimeException( msg( ERROR_NO_MATCH_INPUT, field.getFormatFieldName() ) ) );

      int avroType = -1;
      // For a legacy file the type encoded in the field name overrides the configured format type.
      if ( isLegacyAvroFile ) {
        avroType = convertToAvroType( getPdiTypeFromHackedFieldName( structFields[ avroFileOrdinal ].name() ) );
      } else {
        avroType = field.getFormatType();
      }


      // avroType must be a valid AvroSpec id, otherwise IndexOutOfBoundsException.
      IFormatDataType iFormatDataType = iFormatDataTypeProvider.getDataType( avroType );

      // This field uses the position in the Avro file, while the staging and PDI fields use the
      // position in the configured input list.
      Field sparkField = Field.FieldBuilder.builder()
                      .path( field.getFormatFieldName() ) // This is the field name in the Avro file we are reading in.
                      .name( field.getPentahoFieldName() ) // This is the new name that we will use from the incoming PDI stream
                      .type( avroType )  // This is what the incoming format appears to be.
                          .columnOrdinal( avroFileOrdinal ) // Position of the field in the Avro file.
                      .build();

      Field stagingPdiField = Field.FieldBuilder.builder()
                      .path( field.getFormatFieldName() )
                      .name( field.getPentahoFieldName() ) // This is the new name that we will use in the incoming PDI stream.
                      .type( iFormatDataType.getPdiType() ) // Output PDI type.
                          .columnOrdinal( inputColumnOrdinal )
                      .build();

      SimpleDateFormat dateFormat = new SimpleDateFormat( ValueMetaBase.DEFAULT_DATE_FORMAT_MASK );
      String stringFormat = field.getStringFormat();
      // A blank or whitespace-only format keeps the default mask.
      if ( stringFormat != null && stringFormat.trim().length() > 0 ) {
        dateFormat = new SimpleDateFormat( stringFormat );
      }

      Field pdiField = Field.FieldBuilder.builder()
              .path( field.getFormatFieldName() ) // This is the field name in the Avro file we are reading in.
              .name( field.getPentahoFieldName() ) // This is new name that we will use from the incoming PDI stream
              .type( field.getPentahoType() ) // This is the type we have set in the metadata tab
              .columnOrdinal( inputColumnOrdinal )
              // The user's string format if set, otherwise the default date format mask.
              .dateFormat( dateFormat )
              .build();

      // Advanced only after a match, so input ordinals run 0..n-1 in configured order.
      inputColumnOrdinal += 1;

      formatFields.add( new FormatField( pdiField, stagingPdiField, sparkField ) );
    }
    return formatFields;
  }

  /**
   * Carries only path, name and type. Ordinal, nullability and formats are left unset.
   */
  public static List<Field> from( List<AvroInputField> avroInputFields ) {

    List<Field> fields =
            avroInputFields
                    .stream()
                    .map( field -> Field.FieldBuilder.builder()
                              .path( field.getAvroFieldName() )
                              .name( field.getPentahoFieldName() )
                              .type( field.getFormatType() )
                              .build() )
                    .collect( Collectors.toList() );
    return fields;
  }

  @Override
  protected Object sparkToStaging( Object value, DataType sparkSqlType, FormatField formatField ) {

    Object retVal;

    // Nulls pass through unchanged for every type.
    if ( value == null ) return null;

    // Dates may arrive either as the avro date logical type (int) or as a long.
    if ( isDate( formatField.getPdiField().getType() ) ) {
      // Integer means that the avro type is an int and that it is an avro DATE type
      if ( sparkSqlType == DataTypes.IntegerType ) {
        // Day count to a Date at local midnight in the JVM's default zone.
        LocalDate localDate = LocalDate.ofEpochDay( 0 ).plusDays( (Integer) value );
        return Date.from( localDate.atStartOfDay( ZoneId.systemDefault() ).toInstant() );
      } else {
        // Then it is a LONG type and that is processed by the pdi type conversion code.
        retVal = value;
      }
    } else if ( sparkSqlType == DataTypes.StringType && formatField.getStagingField().getType() == ValueMetaInterface.TYPE_BIGNUMBER ) {
      // Text read for a big-number staging field is parsed exactly. Non-numeric text throws
      // NumberFormatException.
      retVal = new BigDecimal( value.toString() );
    } else {
      retVal = super.sparkToStaging( value, sparkSqlType, formatField );
    }

    return retVal;

  }

}
