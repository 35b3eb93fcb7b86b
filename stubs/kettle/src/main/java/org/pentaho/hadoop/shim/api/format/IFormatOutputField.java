// Stand-in for the host's big-data shim API: one field written to a structured file format (Avro, ORC,
// Parquet): the stream field it takes, its name in the file, the format's type id, precision and scale
// (decimals) and the default text written for a null value.
package org.pentaho.hadoop.shim.api.format;

public interface IFormatOutputField {

  String getPentahoFieldName();

  String getFormatFieldName();

  String getDefaultValue();

  int getFormatType();

  int getScale();

  int getPrecision();
}
