// Stand-in for the host's Parquet output plug-in: one field written to a Parquet file (see
// BaseFormatOutputField).
package org.pentaho.big.data.kettle.plugins.formats.parquet.output;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatOutputField;

public class ParquetOutputField extends BaseFormatOutputField {
}
