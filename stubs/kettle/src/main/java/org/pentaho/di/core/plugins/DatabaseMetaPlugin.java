// Stand-in for the ETL host's plug-in annotation: marks a database type class, keyed by its type id.
package org.pentaho.di.core.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the ETL host's plug-in annotation: marks a database type class, keyed by its type id. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DatabaseMetaPlugin {
  String type();

  String typeDescription() default "";
}
