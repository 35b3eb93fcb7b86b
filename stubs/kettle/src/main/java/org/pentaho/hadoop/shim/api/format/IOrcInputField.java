// Stand-in for the host's big-data shim API: a field read from an ORC file.
package org.pentaho.hadoop.shim.api.format;

public interface IOrcInputField extends IFormatInputField {
}
