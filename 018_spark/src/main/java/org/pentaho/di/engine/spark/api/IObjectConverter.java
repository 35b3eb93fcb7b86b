/*
 * Single-method value converter; extending Serializable lets the converter that a Field holds be
 * serialized with it.
 */
package org.pentaho.di.engine.spark.api;

import java.io.Serializable;
import java.util.function.Function;

@FunctionalInterface
public interface IObjectConverter extends Function<Object, Object>, Serializable  {

}
