// Stand-in for the host's Parquet input plug-in: one field read from a Parquet file (see
// BaseFormatInputField).
package org.pentaho.big.data.kettle.plugins.formats.parquet.input;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatInputField;

public class ParquetInputField extends BaseFormatInputField {
}
