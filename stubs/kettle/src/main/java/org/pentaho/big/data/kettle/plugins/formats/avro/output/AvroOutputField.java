// Stand-in for the host's Avro output plug-in: one field written to an Avro file (see BaseFormatOutputField).
package org.pentaho.big.data.kettle.plugins.formats.avro.output;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatOutputField;

public class AvroOutputField extends BaseFormatOutputField {
}
