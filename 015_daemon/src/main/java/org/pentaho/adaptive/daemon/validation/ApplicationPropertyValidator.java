/*
 * A Bean Validation constraint validator for ApplicationPropertyValidate that runs eight static
 * checkers in turn on the annotated object. Each checker gets the same context and this
 * validator's MessageLoader. Every checker runs even after an earlier one fails, so violations
 * from all of them reach the context in one pass.
 */
package org.pentaho.adaptive.daemon.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.pentaho.adaptive.daemon.config.MessageLoader;

public class ApplicationPropertyValidator implements
  ConstraintValidator<ApplicationPropertyValidate, Object>{
  /**
   * An instance field despite its constant-style name; messages are resolved against this class.
   */
  private MessageLoader MESSAGES_LOADER = new MessageLoader( ApplicationPropertyValidator.class );

  @Override
  public void initialize( ApplicationPropertyValidate mandatoryValidate ) {

  }

  @Override
  public boolean isValid( Object obj, ConstraintValidatorContext constraintValidatorContext ) {

    // Null is accepted without running any checker.
    if ( obj == null ) {
      return true;
    }
    boolean valid = true;
    boolean testResult;


    // Mandatory
    valid = MandatoryValidator.isValid( obj, constraintValidatorContext, MESSAGES_LOADER );

    // List values
    testResult = ListValuesValidator.isValid( obj, constraintValidatorContext, MESSAGES_LOADER );
    // Equivalent to valid && testResult: once a checker fails, valid stays false, and a later
    // passing checker never restores it.
    valid = testResult ? valid : testResult;

    // Path
    testResult = PathValidator.isValid( obj, constraintValidatorContext, MESSAGES_LOADER );
    valid = testResult ? valid : testResult;

    // Port
    testResult = PortValidator.isValid( obj, constraintValidatorContext, MESSAGES_LOADER );
    valid = testResult ? valid : testResult;

    // Security
    testResult = SecurityValidator.isValid( obj, constraintValidatorContext, MESSAGES_LOADER );
    valid = testResult ? valid : testResult;

    // SSL
    testResult = SSLValidator.isValid( obj, constraintValidatorContext, MESSAGES_LOADER );
    valid = testResult ? valid : testResult;

    // Memory size
    testResult = MemSizeValidator.isValid( obj, constraintValidatorContext, MESSAGES_LOADER );
    valid = testResult ? valid : testResult;

    // Time unit
    testResult = TimeUnitValidator.isValid( obj, constraintValidatorContext, MESSAGES_LOADER );
    valid = testResult ? valid : testResult;

    //URL
    testResult = URLValidator.isValid( obj, constraintValidatorContext, MESSAGES_LOADER );
    valid = testResult ? valid : testResult;

    return valid;
  }
}
