/*
 * Checks that the websocketURL property of a configuration bean passes
 * ValidatorHelper.verifyWebsocketURL, and reports a violation from the message bundle when it does
 * not. It has the same shape as the other validators in this package: disable the default message,
 * read the value by getter name with BeanUtils, run the helper check, and fold the result into the
 * returned flag.
 */
package org.pentaho.adaptive.daemon.validation;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLValidator {

  private static final Logger LOG = LoggerFactory.getLogger( URLValidator.class );
  //for Debugging purposes.
  private static final String TEST_MODULE = "validation.module.url";
  private static final String WEBSOCKET_URL_INCORRECT = "websocketURL.error.invalidURL";

  public static boolean isValid( Object propertyTree,
                                 ConstraintValidatorContext constraintValidatorContext,
                                 MessageLoader messages ) {
    boolean valid = true;
    try {
      LOG.debug( messages.get( "validator.debug.startmessage", messages.get( TEST_MODULE ) ) );
      // Suppress the constraint's default message so that only the URL message added by the helper
      // is shown.
      constraintValidatorContext.disableDefaultConstraintViolation();
      valid =
          isValid( propertyTree, "websocketURL", WEBSOCKET_URL_INCORRECT, "websocketURL", valid,
              constraintValidatorContext, messages );
      LOG.debug( messages.get( "validator.debug.endmessage", messages.get( TEST_MODULE ),
          ValidatorHelper.getTestResult( valid ) ) );
    } catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException ex ) {
      // If the websocketURL getter is missing or throws, the exception text is reported instead
      // and the result is false.
      LOG.error( messages.get( "validator.error.unexpected" ), ex );
      constraintValidatorContext.buildConstraintViolationWithTemplate( ex.getMessage() ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }

  /**
   * verifies that the field with name beanField contains a valid websocket URL.
   */
  private static boolean isValid( Object propertyTree, String beanField, String errorMsg, String propertyField,
                                  boolean valid,
                                  ConstraintValidatorContext constraintValidatorContext,
                                  MessageLoader messages )
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    String value = BeanUtils.getProperty( propertyTree, beanField );
    boolean testValidation =
        ValidatorHelper.verifyWebsocketURL( value, messages.get( errorMsg ), constraintValidatorContext );
    LOG.debug(
        messages.get( "validator.debug.testmessage", propertyField,
            ValidatorHelper.getTestResult( testValidation ) ) );
    // With a single check, this returns true on success and false on failure, since the incoming
    // flag is always true here.
    return testValidation ? valid : testValidation;
  }
}
