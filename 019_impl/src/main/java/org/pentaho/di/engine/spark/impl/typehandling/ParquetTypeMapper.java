/*
 * Maps Parquet fields between Spark rows and PDI rows, with types always looked up in
 * ParquetSpec.DataType. One constructor builds the input-side format fields from the Parquet input
 * fields and the Spark schema. The other turns the host row meta into fields and builds the
 * output-side format fields from them. Reading goes through sparkToStaging, which handles Spark
 * dates itself and passes every other value to the base class.
 */
package org.pentaho.di.engine.spark.impl.typehandling;

import java.util.Date;
import java.util.List;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.spark.api.Field;
import org.pentaho.di.engine.spark.api.FormatField;
import org.pentaho.di.engine.spark.api.IFormatDataType;
import org.pentaho.hadoop.shim.api.format.IFormatInputField;
import org.pentaho.hadoop.shim.api.format.IFormatOutputField;

/**
 * Parquet variant. Data types always come from ParquetSpec.DataType.
 */
public class ParquetTypeMapper extends FormatStructTypeMapper {

  public ParquetTypeMapper( IFormatInputField[] parquetInputFields, StructType schema,
                            Class<? extends IFormatDataType> dataTypeEnumeration ) {
    // Assigned before the fields are generated, so the provider is already in place during that
    // call.
    iFormatDataTypeProvider = new FormatDataTypeProvider( ParquetSpec.DataType.class );
    generateInputFormatFields( parquetInputFields, schema );
  }

  public ParquetTypeMapper( RowMetaInterface parquetInputFields,
                            List<? extends IFormatOutputField> parquetOutputFields,
                            boolean allowNullables,
                            Class<? extends IFormatDataType> dataTypeEnumeration ) {
    iFormatDataTypeProvider = new FormatDataTypeProvider( ParquetSpec.DataType.class );
    // Incoming ordinals come from the row meta positions, which output mapping relies on.
    List<Field> incomingPdiFields = FormatStructTypeMapper.from( parquetInputFields );
    generateOutputFormatFields( parquetOutputFields, incomingPdiFields, allowNullables );
  }

  /** Parquet dates come back from Spark as dates (java.sql.Date), staged as plain dates. */
  @Override
  protected Object sparkToStaging( Object value, DataType sparkSqlType, FormatField formatField ) {
    // Applies only to a non-null value whose Spark type is the DateType singleton (compared by
    // identity) and whose staging field is a date; any other combination goes to the base mapping
    // unchanged.
    if ( value != null && sparkSqlType == DataTypes.DateType && isDate( formatField.getStagingField().getType() ) ) {
      // Copies the epoch milliseconds into a plain java.util.Date, dropping the java.sql.Date
      // subclass. For example, 2021-03-04 keeps the same instant.
      return new Date( ( (Date) value ).getTime() );
    }
    return super.sparkToStaging( value, sparkSqlType, formatField );
  }
}
