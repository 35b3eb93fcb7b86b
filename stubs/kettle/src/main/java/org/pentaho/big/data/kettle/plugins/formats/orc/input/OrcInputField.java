// Stand-in for the host's ORC input plug-in: one field read from an ORC file (see BaseFormatInputField).
package org.pentaho.big.data.kettle.plugins.formats.orc.input;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatInputField;
import org.pentaho.hadoop.shim.api.format.IOrcInputField;

public class OrcInputField extends BaseFormatInputField implements IOrcInputField {
}
