// Stand-in for the host's Parquet output plug-in settings: file, override flag, compression (a Parquet
// codec name: none, uncompressed, snappy, gzip, zstd, lz4) and fields (see BaseFormatOutputMeta), plus
// <enable_dictionary> (Y/N) and the writer's <data_page_size>, <dict_page_size>, <row_group_size> (bytes)
// and <parquet_version> (PARQUET_1_0 or PARQUET_2_0); sizes and version may hold variables.
package org.pentaho.big.data.kettle.plugins.formats.parquet.output;

import java.util.function.Supplier;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatOutputMeta;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

@Step( id = "ParquetOutput", name = "Parquet output", categoryDescription = "Big Data" )
public class ParquetOutputMetaBase extends BaseFormatOutputMeta<ParquetOutputField> {

  public boolean enableDictionary;
  private String dataPageSize;
  private String dictPageSize;
  private String rowGroupSize;
  private String parquetVersion;

  public int getDataPageSize( VariableSpace space ) {
    return Const.toInt( substitute( space, dataPageSize ), 1048576 );
  }

  public int getDictPageSize( VariableSpace space ) {
    return Const.toInt( substitute( space, dictPageSize ), 1048576 );
  }

  public int getRowGroupSize( VariableSpace space ) {
    return Const.toInt( substitute( space, rowGroupSize ), 134217728 );
  }

  public String getParquetVersion( VariableSpace space ) {
    return Const.NVL( substitute( space, parquetVersion ), "PARQUET_1_0" );
  }

  /** Without a variable space the setting is taken as written. */
  private static String substitute( VariableSpace space, String value ) {
    return space == null ? value : space.environmentSubstitute( value );
  }

  @Override protected Supplier<ParquetOutputField> fieldFactory() {
    return ParquetOutputField::new;
  }

  @Override protected void loadOptions( Node stepnode ) {
    enableDictionary = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "enable_dictionary" ) );
    dataPageSize = XMLHandler.getTagValue( stepnode, "data_page_size" );
    dictPageSize = XMLHandler.getTagValue( stepnode, "dict_page_size" );
    rowGroupSize = XMLHandler.getTagValue( stepnode, "row_group_size" );
    parquetVersion = XMLHandler.getTagValue( stepnode, "parquet_version" );
  }

  @Override protected String getOptionsXML() {
    return XMLHandler.addTagValue( "enable_dictionary", enableDictionary )
      + XMLHandler.addTagValue( "data_page_size", dataPageSize )
      + XMLHandler.addTagValue( "dict_page_size", dictPageSize )
      + XMLHandler.addTagValue( "row_group_size", rowGroupSize )
      + XMLHandler.addTagValue( "parquet_version", parquetVersion );
  }
}
