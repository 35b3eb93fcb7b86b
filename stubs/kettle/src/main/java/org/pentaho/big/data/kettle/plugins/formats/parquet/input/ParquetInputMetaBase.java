// Stand-in for the host's Parquet input plug-in settings: the files to read (<file> entries of the file
// list) and the fields (see BaseFormatInputMeta); format types are the ids of the engine's Parquet data
// types.
package org.pentaho.big.data.kettle.plugins.formats.parquet.input;

import java.util.List;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatInputMeta;
import org.pentaho.di.core.annotations.Step;
import org.w3c.dom.Node;

@Step( id = "ParquetInput", name = "Parquet input", categoryDescription = "Big Data" )
public class ParquetInputMetaBase extends BaseFormatInputMeta {

  private ParquetInputField[] inputFields = new ParquetInputField[ 0 ];

  @Override public ParquetInputField[] getInputFields() {
    return inputFields;
  }

  @Override protected void loadFields( List<Node> fields ) {
    inputFields = fields( fields, ParquetInputField[]::new, ParquetInputField::new );
  }
}
