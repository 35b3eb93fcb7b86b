// Stand-in for the host's big-data shim API: a field read from an Avro file.
package org.pentaho.hadoop.shim.api.format;

public interface IAvroInputField extends IFormatInputField {
}
