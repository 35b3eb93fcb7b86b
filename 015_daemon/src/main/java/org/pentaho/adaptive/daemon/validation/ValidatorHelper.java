/*
 * Static checks and conversions for configuration strings. Each verify method checks one value. On
 * failure it adds a violation built from the caller's message template to the
 * ConstraintValidatorContext and returns false, so a validator can call several and combine the
 * results. Most checks let null or empty values pass; verifyMandatory and relatedValues are the
 * ones that enforce presence. The number-plus-suffix pattern and the byte and time suffix maps are
 * shared between verifyMemSize/verifyTimeUnits and the getMemAsBytes/getTimeAsMs converters, so
 * the same spellings are accepted and converted. All state is static and final, so calls need no
 * order.
 */
package org.pentaho.adaptive.daemon.validation;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidatorContext;

import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

public class ValidatorHelper {

  /**
   * Used only by the converters, to log a NumberFormatException before they fall back to their
   * initial value.
   */
  private final static Logger LOG = LoggerFactory.getLogger(ValidatorHelper.class);
  /**
   * Resolves message keys such as UNEXPECTED_ERROR into text for the log.
   */
  private final static MessageLoader MESSAGES_LOADER = new MessageLoader(ValidatorHelper.class);

  private static final String HTTP_SSL_SCHEMA = "https";
  private static final String HTTP_SCHEMA = "http";
  private static final String WS_SCHEMA = "ws";
  static final String WS_SSL_SCHEMA = "wss";
  /**
   * Port value meaning "disabled"; verifyPort accepts it because its lower bound is -1.
   */
  static final String DISABLE_PORT = "-1";
  static final String SSL_ENABLED = "true";

  static final String BEAN_SSL_ENABLED = "sslEnabled";
  static final String BEAN_SSL_SERVER_PORT = "sslServerPort";
  static final String BEAN_SSL_KEYSTORE_PATH = "sslKeyStorePath";
  static final String BEAN_SSL_KEYSTORE_TYPE = "keyStoreType";
  static final String BEAN_WEBSOCKET_URL = "websocketURL";
  static final String BEAN_UNENCRIPTED_PORT = "httpPort";
  static final String BEAN_SPARK_MASTER = "sparkMaster";
  static final String BEAN_SPARK_DEPLOY_MODE = "sparkDeployMode";
  static final String BEAN_HADOOP_CONF_DIR = "hadoopConfDir";
  static final String BEAN_HADOOP_USER = "hadoopUser";
  static final String BEAN_SPARK_HOME = "sparkHome";
  static final String BEAN_SPARK_APP = "sparkApp";
  static final String BEAN_SPARK_CLASS = "sparkAppClass";
  static final String BEAN_ASSEMBLY_ZIP = "assemblyZip";
  static final String BEAN_DRIVER_DEBUG_PORT = "driverDebugPort";
  static final String BEAN_EXECUTOR_DEBUG_PORT = "executorDebugPort";
  static final String BEAN_SPARK_DRIVER_MEMORY = "sparkDriverMemory";
  static final String BEAN_SPARK_EXECUTOR_MEMORY = "sparkExecutorMemory";
  static final String BEAN_KEYTABLOCATION = "keytab";
  static final String BEAN_KRB_PRINCIPAL = "kerberosPrincipal";
  static final String BEAN_HTTP_SEC_KEYTAB = "httpSecurityKeytabLocation";
  static final String BEAN_HTTP_SEC_PRINCIPAL = "httpSecurityPrincipal";
  static final String BEAN_DRV_SEC_KEYTAB = "driverSecurityKeytabLocation";
  static final String BEAN_DRV_SEC_PRINCIPAL = "driverSecurityPrincipal";
  static final String BEAN_DRV_SESSION_TIMEOUT = "driverSessionTimeout";
  static final String BEAN_DRV_SESSION_MAXLV_TIMEOUT = "driverSessionMaxLiving";
  static final String BEAN_DRV_SESSION_MAXIDLE_TIMEOUT = "driverSessionMaxIdle";

  static final String PRPTY_SSL_SERVER_PORT = "sslServerPort";
  static final String PRPTY_SSL_KEYSTORE_PATH = "ael.ssl.key-store";
  static final String PRPTY_SSL_KEYSTORE_TYPE = "ael.ssl.key-store-type";
  static final String PRPTY_SPARK_MASTER = "sparkMaster";
  static final String PRPTY_SPARK_DEPLOY_MODE = "sparkDeployMode";
  static final String PRPTY_WEBSOCKET_URL = "websocketURL";
  static final String PRPTY_HADOOP_CONF_DIR = "hadoopConfDir";
  static final String PRPTY_HADOOP_USER = "hadoopUser";
  static final String PRPTY_SPARK_HOME = "sparkHome";
  static final String PRPTY_SPARK_APP = "sparkApp";
  static final String PRPTY_SPARK_CLASS = "sparkAppClass";
  static final String PRPTY_ASSEMBLY_ZIP = "assemblyZip";
  static final String PRPTY_DRIVER_DEBUG_PORT = "driverDebugPort";
  static final String PRPTY_EXECUTOR_DEBUG_PORT = "executorDebugPort";
  static final String PRPTY_SPARK_DRIVER_MEMORY = "sparkDriverMemory";
  static final String PRPTY_SPARK_EXECUTOR_MEMORY = "sparkExecutorMemory";
  static final String PRPTY_UNENCRIPTED_PORT = "ael.unencrypted.port";
  static final String PRPTY_KEYTABLOCATION = "keytabLocation";
  static final String PRPTY_KRB_PRINCIPAL = "kerberosPrincipal";
  static final String PRPTY_HTTP_SEC_KEYTAB = "http.security.keytabLocation";
  static final String PRPTY_HTTP_SEC_PRINCIPAL = "http.security.principal";
  static final String PRPTY_DRV_SEC_KEYTAB = "driver.security.keytabLocation";
  static final String PRPTY_DRV_SEC_PRINCIPAL = "driver.security.principal";
  static final String PRPTY_DRV_SESSION_TIMEOUT = "driver.session.timeout";
  static final String PRPTY_DRV_SESSION_MXLV_TIMEOUT = "driver.session.maxLiving.timeout";
  static final String PRPTY_DRV_SESSION_MXIDL_TIMEOUT = "driver.session.maxIdle.timeout";

  static final String VLD_START_DBG_MSG = "validator.debug.startmessage";
  static final String VLD_END_DGB_MSG = "validator.debug.endmessage";
  static final String TST_RSLT_DBG_MSG = "validator.debug.testmessage";
  static final String UNEXPECTED_ERROR = "validator.error.unexpected";

  /**
   * Exclusive upper bound in verifyPort, so the highest accepted port is 65535.
   */
  private final static int MAX_PORT_NUMBER = 65536;
  private final static String TEST_FAILED = "Failed";
  private final static String TEST_SUCCESS = "Success";
  /**
   * Keys must be lowercase because verifySuffixes and getMemAsBytes lowercase the input first;
   * one- and two-letter forms map to the same unit, so "g" and "gb" are equivalent.
   */
  private final static ImmutableMap<String, ByteUnit> byteSuffixes =
    ImmutableMap.<String, ByteUnit>builder()
      .put("b", ByteUnit.BYTE)
      .put("k", ByteUnit.KiB)
      .put("kb", ByteUnit.KiB)
      .put("m", ByteUnit.MiB)
      .put("mb", ByteUnit.MiB)
      .put("g", ByteUnit.GiB)
      .put("gb", ByteUnit.GiB)
      .put("t", ByteUnit.TiB)
      .put("tb", ByteUnit.TiB)
      .put("p", ByteUnit.PiB)
      .put("pb", ByteUnit.PiB)
      .build();
  /**
   * "m" is minutes here, not milliseconds; "ms" and "ns" are separate keys, so "5ms" matches the
   * suffix "ms" rather than "m".
   */
  private final static ImmutableMap<String, TimeUnit> timeSuffixes =
    ImmutableMap.<String, TimeUnit>builder()
      .put("d", TimeUnit.DAYS)
      .put("h", TimeUnit.HOURS)
      .put("m", TimeUnit.MINUTES)
      .put("s", TimeUnit.SECONDS)
      .put("ms", TimeUnit.MILLISECONDS)
      .put("ns", TimeUnit.NANOSECONDS)
      .build();
  private final static long DRIVER_SESSION_TIMEOUT_MS_DEFAULT = 30000L;

  /**
   * Group 1 is the digits and group 2 the optional letter suffix. With no sign or decimal point
   * allowed, "-5s" and "1.5g" do not match.
   */
  private final static String NUMERIC_SUFFIX_PATTERN = "([0-9]+)([a-z]+)?";
  private final static String NUMERIC_DECIMAL_SUFFIX_PATTERN =  "([0-9]+\\.[0-9]+)([a-z]+)?";


  private static boolean pathExists( String location ) {
    File file = new File( location );
    if ( file.exists() ) {
      return true;
    } else {
      return false;
    }
  }

  static boolean verifyIfPathExists( String path,
                                     String errorMessage,
                                     ConstraintValidatorContext constraintValidatorContext ) {

    boolean valid = true;

    // Null or empty paths pass, so optional path settings are only checked when actually set.
    if ( path != null && !path.isEmpty() && !pathExists( path ) ) {
      constraintValidatorContext.buildConstraintViolationWithTemplate(
        errorMessage ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }

  static boolean relatedValues( String value1,
                                String value2,
                                String messageValue1Empty,
                                String messageValue2Empty,
                                ConstraintValidatorContext constraintValidatorContext ) {

    boolean valid = true;

    // Enforces "both or neither": value1 "a" with value2 "" reports messageValue2Empty, value1 ""
    // with value2 "b" reports messageValue1Empty, and two empty values pass.
    if ( value1 != null && !value1.isEmpty() ) {
      valid = verifyMandatory( value2, messageValue2Empty, constraintValidatorContext );

    } else if ( value2 != null && !value2.isEmpty() ) {
      constraintValidatorContext.buildConstraintViolationWithTemplate(
        messageValue1Empty ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }

  static boolean verifyMandatory( String value,
                                  String errorMessage,
                                  ConstraintValidatorContext constraintValidatorContext ) {

    boolean valid = true;

    if ( value == null || value.isEmpty() ) {
      constraintValidatorContext.buildConstraintViolationWithTemplate(
        errorMessage ).addConstraintViolation();
      valid = false;
    }
    return valid;
  }

  static boolean verifyPort( String value,
                             String errorMessage,
                             ConstraintValidatorContext constraintValidatorContext ) {

    boolean valid = true;

    // Empty means "not configured" and passes. "80" and "-1" pass, while "65536", "-2" and "abc"
    // add the violation and return false.
    if ( value != null && !value.isEmpty() ) {

      try {
        int intValue = Integer.parseInt( value );
        if ( ( intValue < -1 ) || ( intValue >= MAX_PORT_NUMBER ) ) {
          constraintValidatorContext.buildConstraintViolationWithTemplate(
            errorMessage ).addConstraintViolation();
          valid = false;
        }
      } catch ( NumberFormatException e ) {
        constraintValidatorContext.buildConstraintViolationWithTemplate(
          errorMessage ).addConstraintViolation();
        valid = false;
      }
    }
    return valid;
  }

  static boolean verifyWebsocketURL( String value,
                                     String errorMessage,
                                     ConstraintValidatorContext constraintValidatorContext ) {
    boolean valid = true;

    if ( value != null && !value.isEmpty() ) {

      // Scheme and syntax rules are delegated to isValidWebsocketURL, so both paths accept the
      // same URLs.
      if ( !isValidWebsocketURL( value ) ) {
        constraintValidatorContext.buildConstraintViolationWithTemplate(
          errorMessage ).addConstraintViolation();
        valid = false;
      }
    }
    return valid;
  }

  /**
   * Accepts plain digits or digits with a byte suffix in any case, e.g. "512M" or "2gb"; "1.5g"
   * and "512 mb" (inner space) are rejected.
   */
  static boolean verifyMemSize( String value, String errorMessage,
                                ConstraintValidatorContext constraintValidatorContext ) {

    return verifySuffixes( value, errorMessage, byteSuffixes, constraintValidatorContext );
  }

  /**
   * Same rules as verifyMemSize but with time suffixes, e.g. "30s" or "500ms"; "10x" fails because
   * "x" is not a key.
   */
  static boolean verifyTimeUnits( String value, String errorMessage,
                                  ConstraintValidatorContext constraintValidatorContext ) {
    return verifySuffixes( value, errorMessage, timeSuffixes, constraintValidatorContext );
  }

  private static boolean verifySuffixes( String value,
                                         String errorMessage,
                                         ImmutableMap suffixes,
                                         ConstraintValidatorContext constraintValidatorContext ) {

    if ( value != null && !value.isEmpty() ) {
      boolean valid = true;

      try {
        // Lowercasing lets "4G" match the lowercase key "g"; trim only removes outer whitespace.
        String lower = value.toLowerCase().trim();
        Matcher m = Pattern.compile( NUMERIC_SUFFIX_PATTERN ).matcher( lower );
        Matcher fractionMatcher = Pattern.compile( NUMERIC_DECIMAL_SUFFIX_PATTERN ).matcher( lower );
        if ( m.matches() ) {
          String suffix = m.group( 2 );
          // A match without a suffix is a bare number and stays valid.
          if ( suffix != null ) {
            if ( !suffixes.containsKey( suffix ) ) {
              valid = false;
            }
          }
        } else {
          if ( fractionMatcher.matches() ) {
            valid = false;
          } else {
            valid = false;
          }
        }
      } catch ( NumberFormatException e ) {
        valid = true;
      }
      // A single violation is added for any failed form, using the caller's message.
      if ( !valid ) {
        constraintValidatorContext.buildConstraintViolationWithTemplate(
          errorMessage ).addConstraintViolation();
      }
      return valid;
    }
    // Null or empty values pass without touching the context.
    return true;
  }

  /**
   * Requires a non-null value. "2m" gives 120000, "45s" gives 45000, and a bare "1500" is read as
   * milliseconds. Text that does not match the pattern returns the 30000 ms initial value.
   */
  public static long getTimeAsMs( String value ) {
    // Verify time units values
    String lower = value.toLowerCase().trim();
    long timeAsMs = DRIVER_SESSION_TIMEOUT_MS_DEFAULT;

    try {
      Matcher m = Pattern.compile( NUMERIC_SUFFIX_PATTERN ).matcher( lower );
      if ( m.matches() ) {
        // Digits too long for a long throw NumberFormatException here; the catch logs it and the
        // initial value is returned.
        long valueL = Long.parseLong( m.group( 1 ) );
        String suffix = m.group( 2 );
        timeAsMs = TimeUnit
          .MILLISECONDS.convert( valueL, suffix != null ? timeSuffixes.get( suffix ) : TimeUnit
            .MILLISECONDS );
      }

    } catch ( NumberFormatException e ) {
      LOG.error( MESSAGES_LOADER.get( UNEXPECTED_ERROR ), e );
    }
    return timeAsMs;
  }

  /**
   * Requires a non-null value. A bare number is read as GiB, not bytes, and a suffixed one uses
   * its byteSuffixes unit. The result is computed through ByteUnit.BYTE.convertFrom.
   */
  public static long getMemAsBytes( String value ) {
    String lower = value.toLowerCase().trim();
    // Returned unchanged when the text does not match the pattern or the digits overflow a long.
    long memAsBytes = DRIVER_SESSION_TIMEOUT_MS_DEFAULT;

    try {
      Matcher m = Pattern.compile( NUMERIC_SUFFIX_PATTERN ).matcher( lower );
      if ( m.matches() ) {
        long valueL = Long.parseLong( m.group( 1 ) );
        String suffix = m.group( 2 );
        memAsBytes = ByteUnit.BYTE
          .convertFrom( valueL, suffix != null ? byteSuffixes.get( suffix ) : ByteUnit.GiB );
      }

    } catch ( NumberFormatException e ) {
      LOG.error( MESSAGES_LOADER.get( UNEXPECTED_ERROR ), e );
    }
    return memAsBytes;
  }

  /**
   * The URL is lowercased before the scheme is rewritten. A leading "wss://" becomes "https://" and
   * a leading "ws://" becomes "http://", so a secure socket URL is checked as https by
   * ResourceUtils.isUrl. Any other scheme is rejected. A null
   * value is treated as empty and is rejected.
   */
  public static boolean isValidWebsocketURL( String urlStr ) {
    String lowerCaseUrl = urlStr != null ? urlStr.toLowerCase() : "";
    boolean isValid = false;

    if ( lowerCaseUrl.startsWith( WS_SSL_SCHEMA + "://" ) ) {
      isValid = ResourceUtils.isUrl( HTTP_SSL_SCHEMA + lowerCaseUrl.substring( WS_SSL_SCHEMA.length() ) );
    } else if ( lowerCaseUrl.startsWith( WS_SCHEMA + "://" ) ) {
      isValid = ResourceUtils.isUrl( HTTP_SCHEMA + lowerCaseUrl.substring( WS_SCHEMA.length() ) );
    }
    return isValid;
  }

  /**
   * Turns a boolean check result into the "Success" or "Failed" label.
   */
  static String getTestResult( boolean testResult ) {
    return testResult ? TEST_SUCCESS : TEST_FAILED;
  }
}
