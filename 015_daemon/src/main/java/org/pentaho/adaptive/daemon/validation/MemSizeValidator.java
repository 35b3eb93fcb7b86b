/*
 * Checks that sparkDriverMemory and sparkExecutorMemory hold valid memory sizes, reading each
 * through BeanUtils and testing it with ValidatorHelper.verifyMemSize. A running result is
 * threaded through a private overload, so both fields are tested and logged even when the first
 * fails. A reflection failure is logged and reported as a violation with the exception message.
 */
package org.pentaho.adaptive.daemon.validation;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemSizeValidator {
  private static final Logger LOG = LoggerFactory.getLogger( MemSizeValidator.class );

  private static final String TEST_MODULE = "validation.module.memorySize";
  private static final String SPARK_DRIVER_ERROR_INVLD_VAL = "sparkDriverMemory.error.invalidValue";
  private static final String SPARK_EXECUTOR_ERROR_INVLD_VAL = "sparkExecutorMemory.error.invalidValue";

  public static boolean isValid(Object obj, ConstraintValidatorContext constraintValidatorContext, MessageLoader messages) {
    boolean valid = true;
    try {
      LOG.debug( messages.get( "validator.debug.startmessage", messages.get( TEST_MODULE ) ) );
      // Suppresses the annotation's default message so only messages built during these checks are
      // reported.
      constraintValidatorContext.disableDefaultConstraintViolation();
      // The driver memory is tested first; executor memory is still tested if it fails.
      valid = isValid( obj, "sparkDriverMemory", SPARK_DRIVER_ERROR_INVLD_VAL, "sparkDriverMemory", valid, constraintValidatorContext, messages );
      valid = isValid( obj, "sparkExecutorMemory", SPARK_EXECUTOR_ERROR_INVLD_VAL, "sparkExecutorMemory", valid, constraintValidatorContext, messages );
      LOG.debug( messages.get( "validator.debug.endmessage", messages.get( TEST_MODULE), ValidatorHelper.getTestResult( valid ) ) );
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex ) {
      LOG.error( messages.get( "validator.error.unexpected"), ex );
      constraintValidatorContext.buildConstraintViolationWithTemplate( ex.getMessage() ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }

  /**
   * The test runs before the combination, so it always executes. The ternary equals testValidation
   * && valid: for example, a passing test with valid=false returns false.
   */
  private static boolean isValid(Object obj, String beanField, String errorMsg, String propertyField, boolean valid, 
    ConstraintValidatorContext constraintValidatorContext, MessageLoader messages ) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    boolean testValidation;
    String value;
    value = BeanUtils.getProperty( obj, beanField );
    testValidation = ValidatorHelper.verifyMemSize( value, messages.get( errorMsg ), constraintValidatorContext );
    LOG.debug( messages.get( "validator.debug.testmessage", propertyField, ValidatorHelper.getTestResult( testValidation ) ) );
    return testValidation ? valid : testValidation;
  }
}
