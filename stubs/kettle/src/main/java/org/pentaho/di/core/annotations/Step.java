// Stand-in for the ETL host's plug-in annotation: marks a transformation step class for the registry.
package org.pentaho.di.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the ETL host's plug-in annotation: marks a transformation step class for the registry. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Step {
  String id();

  String name() default "";

  String description() default "";

  String image() default "";

  String categoryDescription() default "";

  String i18nPackageName() default "";

  String documentationUrl() default "";

  String casesUrl() default "";

  String forumUrl() default "";

  String version() default "";

  String classLoaderGroup() default "";

  boolean isSeparateClassLoaderNeeded() default false;
}
