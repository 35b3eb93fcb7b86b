/*
 * Checks the SSL settings of a configuration bean, but only when its sslEnabled property reads
 * "true" in any letter case; otherwise it returns true without running any check. When SSL is
 * enabled it requires a server port other than "-1" that also passes verifyPort, a key store path
 * that is set and exists, and a key store type, adding a violation for each failure. It also logs
 * warnings, which never change the result, for a websocket URL without "wss" and for an unsecured
 * HTTP port left open alongside SSL.
 */
package org.pentaho.adaptive.daemon.validation;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLValidator {

  private static final Logger LOG = LoggerFactory.getLogger( SSLValidator.class );
  // for Messages.properties
  private static final String TEST_MODULE = "validation.module.ssl";
  private static final String PORT_ERROR_MANDATORY = "ael.ssl.port.error.mandatory";
  private static final String PORT_ERROR_INVALIDPORT = "ael.ssl.port.error.invalidPort";
  private static final String KEY_STORE_MANDATORY = "ael.ssl.key-store.error.mandatory";
  private static final String KEY_STORE_INCORRECT_PATH = "ael.ssl.key-store.error.incorrectPath";
  private static final String KEY_STORE_TYPE_MANDATORY = "ael.ssl.key-store-type.error.mandatory";
  /**
   * These two keys feed only LOG.warn and never create a constraint violation.
   */
  private static final String WRONG_PROTOCOL = "ael.ssl.websocketURL.warning.wrongProtocol";
  private static final String SEC_UNSEC_PORTS_ENABLED =
      "ael.ssl.websocketURL.warning.secureAndUnsecurePortsEnabled";

  public static boolean isValid( Object propertyTree,
                                 ConstraintValidatorContext constraintValidatorContext,
                                 MessageLoader messages ) {
    boolean valid = true;
    try {
      LOG.debug( messages.get( "validator.debug.startmessage", messages.get( TEST_MODULE ) ) );
      // Suppress the default message so that only the SSL-specific messages reach the caller.
      constraintValidatorContext.disableDefaultConstraintViolation();
      //values from the properties.
      String sslEnabled = BeanUtils.getProperty( propertyTree, "sslEnabled" );
      // All five properties are read before the enabled test, so a bean missing one of these
      // getters fails with a violation even when SSL is off.
      String sslServerPort = BeanUtils.getProperty( propertyTree, "sslServerPort" );
      String sslKeyStorePath = BeanUtils.getProperty( propertyTree, "sslKeyStorePath" );
      String keyStoreType = BeanUtils.getProperty( propertyTree, "keyStoreType" );
      String websocketURL = BeanUtils.getProperty( propertyTree, "websocketURL" );

      // Any value other than true, including null, skips every check and leaves the result true.
      if ( "true".equalsIgnoreCase( sslEnabled ) ) {

        // Validate ssl server port
        if ( "-1".equals( sslServerPort ) ) {
          constraintValidatorContext.buildConstraintViolationWithTemplate( messages.get( PORT_ERROR_MANDATORY ) )
              .addConstraintViolation();
          valid = false;
        }
        // This log line shows the running flag, which at this point reflects only the mandatory
        // test.
        LOG.debug( messages.get( "validator.debug.testmessage", "sslServerPort", ValidatorHelper
            .getTestResult( valid ) ) );
        boolean testValidation = ValidatorHelper.verifyPort( sslServerPort, messages
            .get( PORT_ERROR_INVALIDPORT ), constraintValidatorContext );
        // Sticky false: a passing test keeps the earlier result, and a failing test forces false.
        valid = testValidation ? valid : testValidation;
        LOG
            .debug( messages.get( "validator.debug.testmessage", "sslServerPort", ValidatorHelper
                .getTestResult( testValidation ) ) );

        //Validate key-store
        testValidation = ValidatorHelper.verifyMandatory( sslKeyStorePath, messages
            .get( KEY_STORE_MANDATORY ), constraintValidatorContext );
        valid = testValidation ? valid : testValidation;
        LOG.debug( messages.get( "validator.debug.testmessage", "ael.ssl.key-store", ValidatorHelper
            .getTestResult( testValidation ) ) );

        //Valid key store path.
        testValidation =  ValidatorHelper.verifyIfPathExists( sslKeyStorePath, messages
            .get( KEY_STORE_INCORRECT_PATH ), constraintValidatorContext );
        // An empty key store path can fail both the mandatory check and this existence check,
        // giving two messages for the same field.
        valid = testValidation ? valid : testValidation;
        LOG.debug( messages.get( "validator.debug.testmessage", "ael.ssl.key-store", ValidatorHelper
            .getTestResult( testValidation ) ) );

        //Validate key-store-type
        testValidation =  ValidatorHelper.verifyMandatory( keyStoreType, messages
            .get( KEY_STORE_TYPE_MANDATORY ), constraintValidatorContext );
        valid = testValidation ? valid : testValidation;
        LOG.debug( messages.get( "validator.debug.testmessage", "ael.ssl.key-store-type", ValidatorHelper
            .getTestResult( testValidation ) ) );

        //validate websocketURL protocol
        if ( websocketURL == null || websocketURL.isEmpty() || ( websocketURL.toLowerCase().contains( "wss" ) ) ) {
          //no warning protocol is wss
        } else {
          LOG.warn( messages.get( WRONG_PROTOCOL ) );
        }

        // Warning: ssl enabled and both secure and unsecured port enabled http port different from null nor -1 means unsecured
        String httpPort = BeanUtils.getProperty( propertyTree, "httpPort" );
        // httpPort is read only inside the enabled branch. Null, empty or "-1" means the unsecured
        // port is off, and any other value logs the warning.
        if ( httpPort == null || httpPort.isEmpty() || ( "-1".equals( httpPort ) ) ) {
          //no warning unsecured port disabled

        } else {
          LOG.warn( messages.get( SEC_UNSEC_PORTS_ENABLED ) );
        }
        // The closing debug line is written only when SSL is enabled, so a disabled run logs just
        // the start message.
        LOG
            .debug( messages.get( "validator.debug.endmessage", messages.get( TEST_MODULE ),
                ValidatorHelper.getTestResult( valid ) ) );
      }

    } catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException ex ) {
      LOG.error( messages.get( "validator.error.unexpected" ), ex );
      constraintValidatorContext.buildConstraintViolationWithTemplate( ex.getMessage() ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }
}
