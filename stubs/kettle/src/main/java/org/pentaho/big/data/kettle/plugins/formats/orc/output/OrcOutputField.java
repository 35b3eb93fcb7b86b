// Stand-in for the host's ORC output plug-in: one field written to an ORC file (see BaseFormatOutputField).
package org.pentaho.big.data.kettle.plugins.formats.orc.output;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatOutputField;

public class OrcOutputField extends BaseFormatOutputField {
}
