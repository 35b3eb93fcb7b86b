/*
 * Checks that sparkMaster and sparkDeployMode hold allowed values, reading each by name through
 * BeanUtils. Each failing field adds its own violation message to the context, and both fields are
 * always checked. A reflection failure, such as a missing getter, is logged and reported as a
 * violation carrying the exception message.
 */
package org.pentaho.adaptive.daemon.validation;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListValuesValidator {
  private static final Logger LOG = LoggerFactory.getLogger( ListValuesValidator.class );

  /**
   * Accepts "local", "local[4]" or "local[*]"; rejects "local[]", "local[x]" or "local [2]".
   */
  private static final String LOCAL_REGEX = "^local(\\[[0-9]+\\]|\\[\\*\\])?$";

  // Test information
  private static final String TEST_MODULE = "validation.module.listValues";
  private static final String SPARK_MASTER_ERROR_INCORRECTVALUES = "sparkMaster.error.incorrectValue";
  private static final String SPARK_DEPLOY_MODE_ERROR_INCORRECTVALUES = "sparkDeployMode.error.incorrectValue";
  // Values
  private static final String YARN_MODE = "yarn";
  private static final String CLIENT_MODE = "client";
  private static final String CLUSTER_MODE = "cluster";

  public static boolean isValid(Object obj, ConstraintValidatorContext constraintValidatorContext,
    MessageLoader messages) {
    boolean valid = true;
    try {
      LOG.debug( messages.get( "validator.debug.startmessage", messages.get( TEST_MODULE) ) );
      // Suppresses the annotation's default message so only the messages built below are reported.
      constraintValidatorContext.disableDefaultConstraintViolation();
      
      // testing sparkMaster
      String value = BeanUtils.getProperty( obj, "sparkMaster" );
      // A null master fails; "yarn" must be lowercase, so "YARN" is rejected here even though
      // SparkRunner compares the master ignoring case.
      if ( value == null || ( !value.matches( LOCAL_REGEX ) && !YARN_MODE.equals( value ) ) ) {
        constraintValidatorContext.buildConstraintViolationWithTemplate(messages.get( SPARK_MASTER_ERROR_INCORRECTVALUES ) )
            .addConstraintViolation();
        valid = false;
      }
      LOG.debug( messages.get( "validator.debug.testmessage", "sparkMaster", ValidatorHelper.getTestResult( valid ) ) );
      
      // testing sparkDeployMode
      value = BeanUtils.getProperty( obj, "sparkDeployMode" );
      // A null deploy mode fails because equals returns false; only exact lowercase "client" or
      // "cluster" pass.
      if ( !CLIENT_MODE.equals( value ) && !CLUSTER_MODE.equals( value ) ) {
        constraintValidatorContext.buildConstraintViolationWithTemplate(messages.get( SPARK_DEPLOY_MODE_ERROR_INCORRECTVALUES ) )
            .addConstraintViolation();
        valid = false;
        LOG.debug( messages.get( "validator.debug.testmessage", "sparkDeployMode", ValidatorHelper.getTestResult( false ) ) );
      } else {
        LOG.debug( messages.get( "validator.debug.testmessage", "sparkDeployMode", ValidatorHelper.getTestResult( true ) ) );
      }
      LOG.debug( messages.get( "validator.debug.endmessage", messages.get( TEST_MODULE ), ValidatorHelper.getTestResult( valid ) ) );
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex ) {
      LOG.error( messages.get( "validator.error.unexpected"), ex );
      constraintValidatorContext.buildConstraintViolationWithTemplate( ex.getMessage() ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }
}
