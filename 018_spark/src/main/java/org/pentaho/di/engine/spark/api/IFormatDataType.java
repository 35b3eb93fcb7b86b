/*
 * Describes one format data type by id, names and base and logical types, with its PDI and Spark
 * SQL type codes and a converter for Spark output values.
 */
package org.pentaho.di.engine.spark.api;

public interface IFormatDataType {
  int getId();

  String getLogicalType();

  String getBaseType();

  String getName();

  int getPdiType();

  int getSparkSqlType();

  IObjectConverter getSparkOutputConverter();
}
