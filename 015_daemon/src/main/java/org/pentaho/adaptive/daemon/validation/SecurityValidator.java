/*
 * Validates three credential pairs of a configuration bean: the main keytab with its Kerberos
 * principal, the HTTP security keytab and principal, and the driver security keytab and principal.
 * For each pair it first runs ValidatorHelper.relatedValues on both values with an error text for
 * each side, then checks with verifyIfPathExists that the keytab path exists. The six checks run
 * in a fixed order and fold into one flag, so a failure never stops later checks from adding their
 * messages to the shared context.
 */
package org.pentaho.adaptive.daemon.validation;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityValidator {

  private static final Logger LOG = LoggerFactory.getLogger( SecurityValidator.class );
  //for Debugging purposes.
  private static final String TEST_MODULE = "validation.module.security";

  //for message logging
  private static final String RELATION_FIELDS_TST = "Related Fields";
  /**
   * Like RELATION_FIELDS_TST, this is a plain label passed as an argument to the debug message,
   * not a key resolved through MessageLoader.
   */
  private static final String PATH_VLD_TST = "Path Field";

  //messages:
  private static final String KEYTAB_ERROR_MNDT = "keytabLocation.error.mandatory";
  private static final String KRB_PRNC_ERROR_MNDT = "kerberosPrincipal.error.mandatory";
  private static final String KEYTAB_ERROR_INCPTH = "keytabLocation.error.incorrectPath";

  /**
   * Each credential pair has three keys: a mandatory message for each side and a path message for
   * the keytab.
   */
  private static final String HTTP_KEYTAB_ERROR_MNDT = "http.security.keytabLocation.error.mandatory";
  private static final String HTTP_PRINCIPAL_ERROR_MNDT = "http.security.Principal.error.mandatory";
  private static final String HTTP_KEYTAB_ERROR_INCPTH = "http.security.keytabLocation.error.incorrectPath";

  private static final String DRV_KEYTAB_ERROR_MNDT = "driver.security.keytabLocation.error.mandatory";
  private static final String DRV_PRINCIPAL_ERROR_MNDT = "driver.security.Principal.error.mandatory";
  private static final String DRV_KEYTAB_ERROR_INCPTH = "driver.security.keytabLocation.error.incorrectPath";

  /**
   * One debug template serves both check kinds. Its arguments are the check label, the field name
   * or names, and the pass or fail text.
   */
  private static final String TST_RLT_DBG_MSG = "validator.debug.relatedFieldsTestmessage";

  /**
   * Checks the keytab and principal settings and the keytab paths
   *
   * @param propertyTree
   * @param constraintValidatorContext
   * @param messages
   * @return true if all security fields are valid
   */
  public static boolean isValid( Object propertyTree,
                                 ConstraintValidatorContext constraintValidatorContext,
                                 MessageLoader messages ) {
    boolean valid = true;
    try {
      LOG.debug( messages.get( "validator.debug.startmessage", messages.get( TEST_MODULE ) ) );
      // Disable the default message so that only the credential-specific messages are reported.
      constraintValidatorContext.disableDefaultConstraintViolation();

      //keytab and principal are related: if keytab is set a principal needs to be set, and viceversa
      //path has to be correct
      valid =
          isValidRelatedValues( propertyTree, "keytab", "kerberosPrincipal", KEYTAB_ERROR_MNDT, KRB_PRNC_ERROR_MNDT,
              "keytabLocation", "kerberosPrincipal", valid, constraintValidatorContext, messages );
      // The path check runs even when the pair check just failed, so a problem keytab value can
      // raise messages from both checks.
      valid =
          isValidPath( propertyTree, "keytab", KEYTAB_ERROR_INCPTH, "keytabLocation", valid,
              constraintValidatorContext, messages );

      // The HTTP pair uses the same pattern. Its bean getters are httpSecurityKeytabLocation and
      // httpSecurityPrincipal, and its log labels use the dotted http.security names.
      valid =
          isValidRelatedValues( propertyTree, "httpSecurityKeytabLocation", "httpSecurityPrincipal",
              HTTP_KEYTAB_ERROR_MNDT, HTTP_PRINCIPAL_ERROR_MNDT, "http.security.keytabLocation",
              "http.security.principal", valid, constraintValidatorContext, messages );
      valid =
          isValidPath( propertyTree, "httpSecurityKeytabLocation", HTTP_KEYTAB_ERROR_INCPTH,
              "http.security.keytabLocation", valid, constraintValidatorContext, messages );

      // The driver pair follows the same pattern, with the keytab path checked right after it.
      valid =
          isValidRelatedValues( propertyTree, "driverSecurityKeytabLocation", "driverSecurityPrincipal",
              DRV_KEYTAB_ERROR_MNDT, DRV_PRINCIPAL_ERROR_MNDT, "driver.security.keytabLocation",
              "driver.security.principal", valid, constraintValidatorContext, messages );
      valid =
          isValidPath( propertyTree, "driverSecurityKeytabLocation", DRV_KEYTAB_ERROR_INCPTH,
              "driver.security.keytabLocation", valid, constraintValidatorContext, messages );

      LOG
          .debug( messages.get( "validator.debug.endmessage", messages.get( TEST_MODULE ),
              ValidatorHelper.getTestResult( valid ) ) );
    } catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException ex ) {
      // A reflection failure on any of the six getters ends the run, reports the exception text as
      // a violation, and returns false.
      LOG.error( messages.get( "validator.error.unexpected" ), ex );
      constraintValidatorContext.buildConstraintViolationWithTemplate( ex.getMessage() ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }

  /**
   * field1 and field2 are the getter names BeanUtils reads. propertyField1 and propertyField2 are
   * only joined for the log, for example "keytabLocation, kerberosPrincipal". Both error texts are
   * resolved before the call and handed to relatedValues together.
   */
  private static boolean isValidRelatedValues( Object propertyTree, String field1, String field2,
                                               String errorField1Msg,
                                               String errorField2Msg, String propertyField1, String propertyField2,
                                               boolean valid,
                                               ConstraintValidatorContext constraintValidatorContext,
                                               MessageLoader messages )
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

    String field1Value = BeanUtils.getProperty( propertyTree, field1 );
    String field2Value = BeanUtils.getProperty( propertyTree, field2 );
    boolean testValidation =
        ValidatorHelper
            .relatedValues( field1Value, field2Value, messages.get( errorField1Msg ), messages.get( errorField2Msg ),
                constraintValidatorContext );

    LOG.debug(
        messages.get( TST_RLT_DBG_MSG, RELATION_FIELDS_TST, propertyField1 + ", " + propertyField2, ValidatorHelper
            .getTestResult( testValidation ) ) );
    // Sticky false: a passing pair keeps the incoming flag, and a failing pair forces false.
    return testValidation ? valid : testValidation;
  }

  /**
   * This is the same as the pair check but for a single keytab field, logged under the path label.
   * Success returns the incoming flag unchanged.
   */
  private static boolean isValidPath( Object propertyTree, String beanField, String errorMsg, String propertyField,
                                      boolean valid,
                                      ConstraintValidatorContext constraintValidatorContext,
                                      MessageLoader messages )
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    String value = BeanUtils.getProperty( propertyTree, beanField );
    boolean testValidation =
        ValidatorHelper.verifyIfPathExists( value, messages.get( errorMsg ), constraintValidatorContext );
    LOG.debug(
        messages.get( TST_RLT_DBG_MSG, PATH_VLD_TST, propertyField, ValidatorHelper
            .getTestResult( testValidation ) ) );
    return testValidation ? valid : testValidation;
  }

}
