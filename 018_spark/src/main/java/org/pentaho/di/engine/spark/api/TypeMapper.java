/*
 * Converts row value arrays to and from a schema of type T, which it also supplies.
 */
package org.pentaho.di.engine.spark.api;

import java.io.Serializable;

public interface TypeMapper<T> extends Serializable {
  Object[] mapValuesTo( Object[] inputValues );

  Object[] mapValuesFrom( T templateSchema, Object[] inputValues );

  T schema();

  T schemaForRead();
}
