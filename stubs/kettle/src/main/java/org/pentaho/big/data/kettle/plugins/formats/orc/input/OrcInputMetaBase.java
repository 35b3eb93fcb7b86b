// Stand-in for the host's ORC input plug-in settings: the <filename> to read and the fields (see
// BaseFormatInputMeta); format types are the ids of the engine's ORC data types.
package org.pentaho.big.data.kettle.plugins.formats.orc.input;

import java.util.List;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatInputMeta;
import org.pentaho.di.core.annotations.Step;
import org.w3c.dom.Node;

@Step( id = "OrcInput", name = "ORC input", categoryDescription = "Big Data" )
public class OrcInputMetaBase extends BaseFormatInputMeta {

  private OrcInputField[] inputFields = new OrcInputField[ 0 ];

  @Override public OrcInputField[] getInputFields() {
    return inputFields;
  }

  @Override protected void loadFields( List<Node> fields ) {
    inputFields = fields( fields, OrcInputField[]::new, OrcInputField::new );
  }
}
