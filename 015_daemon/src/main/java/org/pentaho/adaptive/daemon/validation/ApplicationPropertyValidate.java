package org.pentaho.adaptive.daemon.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint on the daemon's properties: ApplicationPropertyValidator runs every
 * validator group and reports each violation with its own message.
 */
@Documented
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
@Constraint( validatedBy = ApplicationPropertyValidator.class )
public @interface ApplicationPropertyValidate {

  String message() default "Invalid daemon configuration";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
