// Stand-in for the host's Avro input plug-in settings: the file(s) to read and the fields (see
// BaseFormatInputMeta); format types are the ids of the engine's Avro data types.
package org.pentaho.big.data.kettle.plugins.formats.avro.input;

import java.util.List;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatInputMeta;
import org.pentaho.di.core.annotations.Step;
import org.w3c.dom.Node;

@Step( id = "AvroInput", name = "Avro input", categoryDescription = "Big Data" )
public class AvroInputMetaBase extends BaseFormatInputMeta {

  private AvroInputField[] inputFields = new AvroInputField[ 0 ];

  @Override public AvroInputField[] getInputFields() {
    return inputFields;
  }

  @Override protected void loadFields( List<Node> fields ) {
    inputFields = fields( fields, AvroInputField[]::new, AvroInputField::new );
  }
}
