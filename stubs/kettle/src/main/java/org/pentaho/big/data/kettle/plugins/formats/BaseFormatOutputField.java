// Stand-in for the host's big-data format plug-ins: one field of an Avro, ORC or Parquet output step, read
// from a <field> element: <name> (stream field), <path> (name in the file), <format_type> (id of the
// format's data type), <precision> and <scale> (decimals) and <default> (text written for a null value).
package org.pentaho.big.data.kettle.plugins.formats;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.hadoop.shim.api.format.IFormatOutputField;
import org.w3c.dom.Node;

public class BaseFormatOutputField implements IFormatOutputField {

  private String pentahoFieldName;
  private String formatFieldName;
  private int formatType;
  private int precision;
  private int scale;
  private String defaultValue;

  @Override public String getPentahoFieldName() {
    return pentahoFieldName;
  }

  @Override public String getFormatFieldName() {
    return formatFieldName;
  }

  @Override public int getFormatType() {
    return formatType;
  }

  @Override public int getPrecision() {
    return precision;
  }

  @Override public int getScale() {
    return scale;
  }

  @Override public String getDefaultValue() {
    return defaultValue;
  }

  /** The name in the file defaults to the stream name. */
  public void loadXML( Node field ) {
    pentahoFieldName = XMLHandler.getTagValue( field, "name" );
    formatFieldName = Const.NVL( XMLHandler.getTagValue( field, "path" ), pentahoFieldName );
    formatType = Const.toInt( XMLHandler.getTagValue( field, "format_type" ), 0 );
    precision = Const.toInt( XMLHandler.getTagValue( field, "precision" ), 0 );
    scale = Const.toInt( XMLHandler.getTagValue( field, "scale" ), 0 );
    defaultValue = XMLHandler.getTagValue( field, "default" );
  }

  public String getXML() {
    return "<field>" + XMLHandler.addTagValue( "name", pentahoFieldName, false )
      + XMLHandler.addTagValue( "path", formatFieldName, false )
      + XMLHandler.addTagValue( "format_type", formatType, false )
      + XMLHandler.addTagValue( "precision", precision, false )
      + XMLHandler.addTagValue( "scale", scale, false )
      + XMLHandler.addTagValue( "default", defaultValue, false ) + "</field>" + Const.CR;
  }
}
