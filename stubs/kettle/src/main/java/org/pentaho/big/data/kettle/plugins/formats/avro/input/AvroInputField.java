// Stand-in for the host's Avro input plug-in: one field read from an Avro file (see BaseFormatInputField).
package org.pentaho.big.data.kettle.plugins.formats.avro.input;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatInputField;
import org.pentaho.hadoop.shim.api.format.IAvroInputField;

public class AvroInputField extends BaseFormatInputField implements IAvroInputField {

  public String getAvroFieldName() {
    return getFormatFieldName();
  }
}
