/*
 * ORC flavour of the format mapper, with data types always looked up in OrcSpec.DataType. The
 * reading constructor maps ORC input fields against the file's Spark schema. The writing
 * constructor turns incoming row metadata into fields and maps the ORC output fields onto them.
 * The overridden sparkToStaging adds ORC-specific read conversions before falling back to the base
 * rules.
 */
package org.pentaho.di.engine.spark.impl.typehandling;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.pentaho.big.data.kettle.plugins.formats.orc.output.OrcOutputField;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.engine.spark.api.Field;
import org.pentaho.di.engine.spark.api.FormatField;
import org.pentaho.di.engine.spark.api.IFormatDataType;
import org.pentaho.hadoop.shim.api.format.IOrcInputField;

public class OrcTypeMapper extends FormatStructTypeMapper {

  public OrcTypeMapper( IOrcInputField[] orcInputFields, StructType schema,
                        Class<? extends IFormatDataType> dataTypeEnumeration ) {

    iFormatDataTypeProvider = new FormatDataTypeProvider( OrcSpec.DataType.class );

    generateInputFormatFields( orcInputFields, schema );
  }

  public OrcTypeMapper( RowMetaInterface orcInputFields,
                        List<OrcOutputField> orcOutputFields,
                        boolean allowNullables,
                        Class<? extends IFormatDataType> dataTypeEnumeration ) {

    iFormatDataTypeProvider = new FormatDataTypeProvider( OrcSpec.DataType.class );
    List<Field> incomingPdiFields = FormatStructTypeMapper.from( orcInputFields );
    generateOutputFormatFields( orcOutputFields, incomingPdiFields, allowNullables );
  }

  /**
   * Builds fields carrying the ORC format type code as their type and the ORC column name as their
   * path. No column ordinal is set.
   */
  public static List<Field> from( List<? extends IOrcInputField> orcInputFields ) {
    List<Field> fields = orcInputFields.stream().map( field -> Field.FieldBuilder
      .builder().path( field.getFormatFieldName() )
      .name( field.getPentahoFieldName() )
      .type( field.getFormatType() ).build() )
      .collect( Collectors.toList() );
    return fields;
  }

  @Override
  protected Object sparkToStaging( Object value, DataType sparkSqlType, FormatField formatField ) {
    if ( value == null ) {
      return null;
    }
    Object retVal;
    // Fields with a PDI date type skip the base handling, so non-integer values pass through
    // unchanged rather than being parsed.
    if ( isDate( formatField.getPdiField().getType() ) ) {
      if ( sparkSqlType == DataTypes.IntegerType ) {
        // Integer dates are days since the epoch
        LocalDate localDate = LocalDate.ofEpochDay( 0 ).plusDays( (Integer) value );
        return Date
          .from( localDate.atStartOfDay( ZoneId.systemDefault() ).toInstant() );

      }
      retVal = value;

    } else if ( sparkSqlType == DataTypes.ShortType ) {
      // Short is widened to Long.
      retVal = new Long( (short) value );
    } else if ( sparkSqlType == DataTypes.StringType && formatField.getStagingField()
      .getType() == ValueMetaInterface.TYPE_BIGNUMBER ) {
      retVal = new BigDecimal( value.toString() );
    } else {
      retVal = super.sparkToStaging( value, sparkSqlType, formatField );
    }
    return retVal;
  }
}
