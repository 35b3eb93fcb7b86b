/*
 * Checks that ten required properties of the configuration object have values. Each is read
 * through BeanUtils and tested with ValidatorHelper.verifyMandatory. The public isValid threads a
 * running result through a private overload, so every field is looked up, tested and logged even
 * after an earlier one fails. A reflection failure, such as a missing getter, stops the remaining
 * fields, logs the error and adds a violation carrying the exception text.
 */
package org.pentaho.adaptive.daemon.validation;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MandatoryValidator {
  private static final Logger LOG = LoggerFactory.getLogger( MandatoryValidator.class );
  
  // Test information
  private static final String TEST_MODULE = "validation.module.mandatory";
  private static final String WEBSOCKET_URL_ERROR_MNDT = "websocketURL.error.mandatory";
  private static final String HADOOOP_USER_ERROR_MNDT = "hadoopUser.error.mandatory";
  private static final String SPARK_HOME_ERROR_MNDT = "sparkHome.error.mandatory";
  private static final String SPARK_MASTER_ERROR_MNDT = "sparkMaster.error.mandatory";
  private static final String SPARK_DEPLOY_MODE_ERROR_MNDT = "sparkDeployMode.error.mandatory";
  private static final String SPARK_APP_ERROR_MNDT = "sparkApp.error.mandatory";
  private static final String SPARK_APP_CLASS_ERROR_MNDT = "sparkAppClass.error.mandatory";
  private static final String ASSEMBLY_ZIP_ERROR_MNDT = "assemblyZip.error.mandatory";
  private static final String SPARK_DRIVER_MEMORY_ERROR_MNDT = "sparkDriverMemory.error.mandatory";
  private static final String SPARK_EXECUTOR_MEMORY_ERROR_MNDT = "sparkExecutorMemory.error.mandatory";

  public static boolean isValid(Object obj, ConstraintValidatorContext constraintValidatorContext,
    MessageLoader messages ) {
    boolean valid;
    try {
      LOG.debug( messages.get( "validator.debug.startmessage", messages.get( TEST_MODULE ) ) );
      constraintValidatorContext.disableDefaultConstraintViolation();
      // The first field is seeded with true; each later call receives the result so far and
      // returns it combined with its own test.
      valid = isValid( obj, "websocketURL", WEBSOCKET_URL_ERROR_MNDT, "websocketURL", true, constraintValidatorContext, messages );
      valid = isValid( obj, "hadoopUser", HADOOOP_USER_ERROR_MNDT, "hadoopUser", valid, constraintValidatorContext, messages );
      valid = isValid( obj, "sparkHome", SPARK_HOME_ERROR_MNDT, "sparkHome", valid, constraintValidatorContext, messages );
      valid = isValid( obj, "sparkMaster", SPARK_MASTER_ERROR_MNDT, "sparkMaster", valid, constraintValidatorContext, messages );
      valid = isValid( obj, "sparkDeployMode", SPARK_DEPLOY_MODE_ERROR_MNDT, "sparkDeployMode", valid, constraintValidatorContext, messages );
      valid = isValid( obj, "sparkApp", SPARK_APP_ERROR_MNDT, "sparkApp", valid, constraintValidatorContext, messages );
      valid = isValid( obj, "sparkAppClass", SPARK_APP_CLASS_ERROR_MNDT, "sparkAppClass", valid, constraintValidatorContext, messages );
      valid = isValid( obj, "assemblyZip", ASSEMBLY_ZIP_ERROR_MNDT, "assemblyZip", valid, constraintValidatorContext, messages );
      valid = isValid( obj, "sparkDriverMemory", SPARK_DRIVER_MEMORY_ERROR_MNDT, "sparkDriverMemory", valid, constraintValidatorContext, messages );
      valid = isValid( obj, "sparkExecutorMemory", SPARK_EXECUTOR_MEMORY_ERROR_MNDT, "sparkExecutorMemory", valid, constraintValidatorContext, messages );
      LOG.debug( messages.get( "validator.debug.endmessage", messages.get( TEST_MODULE ), ValidatorHelper.getTestResult( valid ) ) );
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex ) {
      LOG.error( messages.get( "validator.error.unexpected"), ex );
      constraintValidatorContext.buildConstraintViolationWithTemplate( ex.getMessage() ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }

  /**
   * Reads beanField as a string and passes it, with the resolved errorMsg text and the context, to
   * verifyMandatory. It then logs propertyField with the outcome. The lookup and test run before
   * the combination, so an earlier failure never skips this field. Example: valid=false with this
   * field passing returns false.
   */
  private static boolean isValid(Object obj, String beanField, String errorMsg, String propertyField, boolean valid, 
    ConstraintValidatorContext constraintValidatorContext, MessageLoader messages ) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    boolean testValidation;
    String value;
    value = BeanUtils.getProperty( obj, beanField );
    testValidation = ValidatorHelper.verifyMandatory( value, messages.get( errorMsg ), constraintValidatorContext );
    LOG.debug( messages.get( "validator.debug.testmessage", propertyField, ValidatorHelper.getTestResult( testValidation ) ) );
    return testValidation && valid;
  }
}
