/*
 * Validates three port settings of a configuration bean (the unsecured HTTP port and the driver
 * and executor debug ports) by running ValidatorHelper.verifyPort on each value read through
 * BeanUtils. Each check gets its own resolved error text, and its result is folded into one flag
 * that the public isValid returns. Every check still runs after a failure, so each bad port adds
 * its own message to the shared validation context.
 */
package org.pentaho.adaptive.daemon.validation;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortValidator {
  private static final Logger LOG = LoggerFactory.getLogger( PortValidator.class );
  // for Messages.properties
  private static final String TEST_MODULE = "validation.module.port";
  private static final String HTTP_PORT_INVALID = "ael.unencrypted.port.error.invalidPort";
  private static final String DRIVER_DBG_PORT_INVALID = "driverDebugPort.error.invalidPort";
  private static final String EXECUTOR_DBG_PORT_INVALID = "executorDebugPort.error.invalidPort";

  public static boolean isValid( Object propertyTree,
                                 ConstraintValidatorContext constraintValidatorContext,
                                 MessageLoader messages ) {
    boolean valid = true;
    try {
      LOG.debug( messages.get( "validator.debug.startmessage", messages.get( TEST_MODULE ) ) );
      // Suppress the constraint's default message so that only the port-specific messages are
      // reported.
      constraintValidatorContext.disableDefaultConstraintViolation();
      // The bean property is httpPort, but the log label is ael.unencrypted.port, which matches
      // the prefix of its error key.
      valid =
          isValid( propertyTree, "httpPort", HTTP_PORT_INVALID, "ael.unencrypted.port", valid,
              constraintValidatorContext, messages );
      valid =
          isValid( propertyTree, "driverDebugPort", DRIVER_DBG_PORT_INVALID, "driverDebugPort", valid,
              constraintValidatorContext, messages );
      valid =
          isValid( propertyTree, "executorDebugPort", EXECUTOR_DBG_PORT_INVALID, "executorDebugPort", valid,
              constraintValidatorContext, messages );

      LOG
          .debug( messages.get( "validator.debug.endmessage", messages.get( TEST_MODULE ),
              ValidatorHelper.getTestResult( valid ) ) );

    } catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException ex ) {
      // A missing getter or a failing getter stops the remaining checks. Its exception message
      // becomes a violation, and the whole result is false.
      LOG.error( messages.get( "validator.error.unexpected" ), ex );
      constraintValidatorContext.buildConstraintViolationWithTemplate( ex.getMessage() ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }

  /**
   * The field is read as a String, so verifyPort decides what counts as a valid port text. Success
   * returns the incoming flag unchanged.
   */
  private static boolean isValid( Object propertyTree, String beanField, String errorMsg, String propertyField,
                                  boolean valid,
                                  ConstraintValidatorContext constraintValidatorContext,
                                  MessageLoader messages )
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

    String value = BeanUtils.getProperty( propertyTree, beanField );
    boolean testValidation =
        ValidatorHelper.verifyPort( value, messages.get( errorMsg ), constraintValidatorContext );
    LOG.debug(
        messages.get( "validator.debug.testmessage", propertyField, ValidatorHelper
            .getTestResult( testValidation ) ) );
    // Once any port fails the flag stays false. For example, if only driverDebugPort fails, the
    // flag goes true, false, false.
    return testValidation ? valid : testValidation;
  }
}
