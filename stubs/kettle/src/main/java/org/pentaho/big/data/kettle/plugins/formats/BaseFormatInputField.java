// Stand-in for the host's big-data format plug-ins: one field of an Avro, ORC or Parquet input step, read
// from a <field> element: <path> (name in the file), <name> (stream name), <type> (host type name),
// <format_type> (id of the format's data type) and <format> (date mask).
package org.pentaho.big.data.kettle.plugins.formats;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.hadoop.shim.api.format.IFormatInputField;
import org.w3c.dom.Node;

public class BaseFormatInputField implements IFormatInputField {

  private String formatFieldName;
  private String pentahoFieldName;
  private int formatType;
  private int pentahoType;
  private String stringFormat;

  @Override public String getFormatFieldName() {
    return formatFieldName;
  }

  @Override public String getPentahoFieldName() {
    return pentahoFieldName;
  }

  @Override public int getFormatType() {
    return formatType;
  }

  @Override public int getPentahoType() {
    return pentahoType;
  }

  @Override public String getStringFormat() {
    return stringFormat;
  }

  /** The name in the file defaults to the stream name. */
  public void loadXML( Node field ) {
    pentahoFieldName = XMLHandler.getTagValue( field, "name" );
    formatFieldName = Const.NVL( XMLHandler.getTagValue( field, "path" ), pentahoFieldName );
    pentahoType = ValueMetaBase.getType( Const.NVL( XMLHandler.getTagValue( field, "type" ), "String" ) );
    formatType = Const.toInt( XMLHandler.getTagValue( field, "format_type" ), 0 );
    stringFormat = XMLHandler.getTagValue( field, "format" );
  }

  public String getXML() {
    return "<field>" + XMLHandler.addTagValue( "path", formatFieldName, false )
      + XMLHandler.addTagValue( "name", pentahoFieldName, false )
      + XMLHandler.addTagValue( "type", ValueMetaBase.getTypeDesc( pentahoType ), false )
      + XMLHandler.addTagValue( "format_type", formatType, false )
      + XMLHandler.addTagValue( "format", stringFormat, false ) + "</field>" + Const.CR;
  }
}
