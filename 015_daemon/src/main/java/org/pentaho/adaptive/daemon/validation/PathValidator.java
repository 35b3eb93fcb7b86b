/*
 * Checks that three path settings of a configuration bean (hadoopConfDir, sparkHome and sparkApp)
 * point to existing locations, and reports each failure on a Bean Validation context. The public
 * isValid reads each property by getter name through BeanUtils, passes the value and its resolved
 * error text to ValidatorHelper.verifyIfPathExists, and folds the results into one flag. All three
 * checks run even after one fails, so every bad path gets its own message.
 */
package org.pentaho.adaptive.daemon.validation;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathValidator {
  private static final Logger LOG = LoggerFactory.getLogger( PathValidator.class );
  // for Messages.properties
  private static final String TEST_MODULE = "validation.module.pathFields";
  private static final String HADOOP_CONF_DIR_ERROR_INCORRECTPATH = "hadoopConfDir.error.incorrectPath";
  private static final String SPARK_HOME_ERROR_INCORRECTPATH = "sparkHome.error.incorrectPath";
  private static final String SPARK_APP_ERROR_INCORRECTPATH = "sparkApp.error.incorrectPath";

  public static boolean isValid( Object propertyTree,
                                 ConstraintValidatorContext constraintValidatorContext,
                                 MessageLoader messages ) {
    boolean valid = true;
    try {
      LOG.debug( messages.get( "validator.debug.startmessage", messages.get( TEST_MODULE ) ) );
      // Turn off the constraint's default message so that only the field-specific messages added
      // during the checks reach the caller.
      constraintValidatorContext.disableDefaultConstraintViolation();
      // Each call receives the running flag and returns it updated, so the order of the three
      // checks changes only the order of messages and log lines.
      valid =
          isValid( propertyTree, "hadoopConfDir", HADOOP_CONF_DIR_ERROR_INCORRECTPATH, "hadoopConfDir", valid,
              constraintValidatorContext, messages );
      valid =
          isValid( propertyTree, "sparkHome", SPARK_HOME_ERROR_INCORRECTPATH, "sparkHome", valid,
              constraintValidatorContext, messages );
      valid =
          isValid( propertyTree, "sparkApp", SPARK_APP_ERROR_INCORRECTPATH, "sparkApp", valid,
              constraintValidatorContext, messages );
      LOG
          .debug( messages.get( "validator.debug.endmessage", messages.get( TEST_MODULE ),
              ValidatorHelper.getTestResult( valid ) ) );
    } catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException ex ) {
      // A reflection failure, such as a bean with no getter for one of the names, ends the run.
      // Fields already checked keep their messages, later fields are skipped, and the exception
      // text itself is added as a violation.
      LOG.error( messages.get( "validator.error.unexpected" ), ex );
      constraintValidatorContext.buildConstraintViolationWithTemplate( ex.getMessage() ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }

  /**
   * beanField is the name BeanUtils reads, and propertyField is only the label written to the
   * debug log. The result is the incoming flag when this field passes and false when it fails.
   */
  private static boolean isValid( Object propertyTree, String beanField, String errorMsg, String propertyField,
                                  boolean valid,
                                  ConstraintValidatorContext constraintValidatorContext,
                                  MessageLoader messages )
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

    //check if the path exists
    String value = BeanUtils.getProperty( propertyTree, beanField );
    boolean testValidation =
        ValidatorHelper.verifyIfPathExists( value, messages.get( errorMsg ), constraintValidatorContext );
    LOG.debug(
        messages.get( "validator.debug.testmessage", propertyField,
            ValidatorHelper.getTestResult( testValidation ) ) );
    // This keeps false sticky: field results true, false, true move the flag from true to false
    // and it stays false.
    return testValidation ? valid : testValidation;
  }
}
