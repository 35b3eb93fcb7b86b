// Stand-in for the host's big-data shim API: one field read from a structured file format (Avro, ORC,
// Parquet): the field's name in the file, the name and host value type it gets in the stream, the
// format's own type id and an optional text format (date mask).
package org.pentaho.hadoop.shim.api.format;

public interface IFormatInputField {

  String getFormatFieldName();

  String getPentahoFieldName();

  int getFormatType();

  int getPentahoType();

  String getStringFormat();
}
