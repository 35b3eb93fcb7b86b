/*
 * Checks that the three driver session timeout settings (session timeout, maximum living time and
 * maximum idle time) hold values that ValidatorHelper.verifyTimeUnits accepts. The public isValid
 * reads each setting through BeanUtils by its getter name, runs the check with the matching
 * resolved error text, and combines the results into one flag. All three checks run regardless of
 * earlier failures, so each bad value gets a separate message on the validation context.
 */
package org.pentaho.adaptive.daemon.validation;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeUnitValidator {
  private static final Logger LOG = LoggerFactory.getLogger( TimeUnitValidator.class );
  // for Messages.properties
  private static final String TEST_MODULE = "validation.module.timeUnit";
  /**
   * There is one invalid-value message key per timeout field. Each is resolved to text only when
   * its field is checked.
   */
  private static final String SPARK_DRIVER_ERROR_INVLD_VAL = "driver.session.timeout.error.invalidValue";
  private static final String SPARK_DRIVER_MXLV_ERROR_INVLD_VAL = "driver.session.maxLiving.timeout.error.invalidValue";
  private static final String SPARK_DRIVER_MXIDL_ERROR_INVLD_VAL = "driver.session.maxIdle.timeout.error.invalidValue";

  /**
   * Checks that the driver session timeout fields hold valid time units
   *
   * @param propertyTree               bean with properties
   * @param constraintValidatorContext annotationvalidator context
   * @param messages                   object to get the message
   * @return true if all timeout fields are valid
   */
  public static boolean isValid( Object propertyTree,
                                 ConstraintValidatorContext constraintValidatorContext,
                                 MessageLoader messages ) {
    boolean valid = true;
    try {
      LOG.debug( messages.get( "validator.debug.startmessage", messages.get( TEST_MODULE ) ) );
      // Disable the default message so that only the timeout-specific messages are reported.
      constraintValidatorContext.disableDefaultConstraintViolation();
      // The bean getter names (driverSession...) differ from the dotted labels (driver.session...)
      // that appear only in the debug log.
      valid =
          isValid( propertyTree, "driverSessionTimeout", SPARK_DRIVER_ERROR_INVLD_VAL, "driver.session.timeout", valid,
              constraintValidatorContext, messages );
      valid =
          isValid( propertyTree, "driverSessionMaxLiving", SPARK_DRIVER_MXLV_ERROR_INVLD_VAL,
              "driver.session.maxLiving.timeout", valid, constraintValidatorContext, messages );
      valid =
          isValid( propertyTree, "driverSessionMaxIdle", SPARK_DRIVER_MXIDL_ERROR_INVLD_VAL,
              "driver.session.maxIdle.timeout", valid, constraintValidatorContext, messages );

      LOG
          .debug( messages.get( "validator.debug.endmessage", messages.get( TEST_MODULE ),
              ValidatorHelper.getTestResult( valid ) ) );
    } catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException ex ) {
      // A reflection failure stops the remaining timeout checks, adds the exception text as a
      // violation, and makes the result false.
      LOG.error( messages.get( "validator.error.unexpected" ), ex );
      constraintValidatorContext.buildConstraintViolationWithTemplate( ex.getMessage() ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }

  /**
   * The value arrives as a String from BeanUtils, so verifyTimeUnits alone decides what time unit
   * text is acceptable.
   */
  private static boolean isValid( Object propertyTree, String beanField, String errorMsg, String propertyField,
                                  boolean valid,
                                  ConstraintValidatorContext constraintValidatorContext,
                                  MessageLoader messages )
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

    String value = BeanUtils.getProperty( propertyTree, beanField );
    boolean testValidation =
        ValidatorHelper.verifyTimeUnits( value, messages.get( errorMsg ),
            constraintValidatorContext );
    LOG.debug(
        messages.get( "validator.debug.testmessage", propertyField,
            ValidatorHelper.getTestResult( testValidation ) ) );
    // Sticky false: for example, if only maxIdle is invalid, the flag goes true, true, false.
    return testValidation ? valid : testValidation;
  }
}
