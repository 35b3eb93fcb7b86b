// Stand-in for the host's Avro output plug-in settings: file, override flag, compression (NONE, DEFLATE or
// SNAPPY) and fields (see BaseFormatOutputMeta), plus the record's <namespace> and <record_name>.
package org.pentaho.big.data.kettle.plugins.formats.avro.output;

import java.util.function.Supplier;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatOutputMeta;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

@Step( id = "AvroOutput", name = "Avro output", categoryDescription = "Big Data" )
public class AvroOutputMetaBase extends BaseFormatOutputMeta<AvroOutputField> {

  public enum CompressionType {
    NONE, DEFLATE, SNAPPY
  }

  private String namespace;
  private String recordName;

  public String getNamespace() {
    return namespace;
  }

  public String getRecordName() {
    return recordName;
  }

  @Override protected Supplier<AvroOutputField> fieldFactory() {
    return AvroOutputField::new;
  }

  @Override protected void loadOptions( Node stepnode ) {
    namespace = XMLHandler.getTagValue( stepnode, "namespace" );
    recordName = XMLHandler.getTagValue( stepnode, "record_name" );
  }

  @Override protected String getOptionsXML() {
    return XMLHandler.addTagValue( "namespace", namespace ) + XMLHandler.addTagValue( "record_name", recordName );
  }
}
