/*
 * Looks up a format data type descriptor by its integer base type code.
 */
package org.pentaho.di.engine.spark.api;

public interface IFormatDataTypeProvider {
  IFormatDataType getDataType( int baseType );
}
