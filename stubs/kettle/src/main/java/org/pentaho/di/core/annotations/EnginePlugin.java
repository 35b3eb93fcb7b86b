// Stand-in for the ETL host's plug-in annotation: marks an execution engine class for the registry.
package org.pentaho.di.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the ETL host's plug-in annotation: marks an execution engine class for the registry. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnginePlugin {
  String id();

  String name() default "";

  String description() default "";
}
