/*
 * Writes spark-defaults.conf for a driver launch by merging Spark properties from four sources
 * into one map and storing it as a Java properties file. createSparkDefaults decides whether an
 * existing configuration directory is kept or rebuilt, derives the installation path from the
 * configured Spark application, and asks getAllSparkProperties for the merged map. That map
 * combines daemon-generated settings with user-defined, PDI environment and PDI parameter
 * properties, the last three stripped of blacklisted keys, and later sources override earlier
 * ones. Any IOException is rethrown as the unchecked DaemonException.
 */
package org.pentaho.adaptive.daemon.spark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.pentaho.adaptive.daemon.ApplicationProperties;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SparkConfigGenerator {

  private static final Logger LOG = LoggerFactory.getLogger( SparkConfigGenerator.class );
  private static final MessageLoader MESSAGE_LOADER = new MessageLoader( SparkConfigGenerator.class );
  /**
   * Appended after the configured extra Java options when a debug port is set, with its leading
   * space as separator. The first placeholder takes y or n for suspend, the second the port.
   */
  public static final String DEBUG_TEMPLATE =
    " -Xdebug -Xnoagent -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,server=y,suspend=%s,address=%s";
  private static final String SPARK_DEFAULT_FILE = "spark-defaults.conf";
  private static final String SPARK_CONFIGURATION = "Spark Configuration";
  private static final String WINDOWS_PATH_SEP = "\\";
  private static final String UNIX_PATH_SEP = "/";
  private static final String SPARK_PROP_PREFIX = "spark.";
  private static final String WHITE_SPACE = " ";
  private static final String COMMA = ",";

  private static final String Y_LWR = "y";
  private static final String N_LWR = "n";

  private static final String WIN64 = "/libswt/win64";

  private static final String SPARK_PRPTY_JARS = "spark.jars";
  private static final String SPARK_PRPTY_EXEC_EXTRA_JOPTS = "spark.executor.extraJavaOptions";
  private static final String SPARK_PRPTY_YARN_DIST_ARCH = "spark.yarn.dist.archives";
  private static final String SPARK_PRPTY_EXEC_MEMORY = "spark.executor.memory";
  private static final String SPARK_PRPTY_DRV_EXTRA_JOPTS = "spark.driver.extraJavaOptions";
  private static final String SPARK_PRPTY_DRV_MEMORY = "spark.driver.memory";

  private static final String UNABLE_CREATE_KETTLE_CONF = "SparkConfigGenerator.UnableToCreateKettleConfError";
  private static final String PRPTY_BLACK_LISTED = "SparkConfigGenerator.WarnBlackListedProperty";

  private static final String ARG_USER_DIR = "-Duser.dir=";
  private static final String ARG_JAVA_LIB = "-Djava.library.path=";
  private static final String ARG_IS_EXECUTOR = "-DisExecutor=";

  @Autowired
  private ApplicationProperties config;

  public void createSparkDefaults( File confDir, List<String> jars, Map<String, Object> pdiParametersProperties,
                                   Map<String, Object> pdiEnvironmentProperties ) {
    try {
      final boolean overwriteConfig = config.isOverwriteConfig();
      if ( confDir.exists() ) {
        // With overwrite off, an existing directory is kept as it is, including any older
        // spark-defaults.conf, and nothing is generated.
        if ( !overwriteConfig ) {
          return;
        } else {
          // With overwrite on, the whole directory, not just the file, is deleted before it is
          // rebuilt.
          FileUtils.deleteDirectory( confDir );
        }
      }
      confDir.mkdirs();
      final File conf = new File( confDir, SPARK_DEFAULT_FILE );
      conf.createNewFile();

      Properties properties = new Properties();

      File launcher = new File( config.getSparkApp() );
      // Absolute path with backslashes turned into forward slashes, e.g. C:\pdi\launcher becomes
      // C:/pdi/launcher; it feeds -Duser.dir and -Djava.library.path.
      String dataIntegration = launcher.getAbsolutePath().replace( WINDOWS_PATH_SEP, UNIX_PATH_SEP );
      Map<String, String> allSparkProperties =
        getAllSparkProperties( dataIntegration, jars, pdiParametersProperties, pdiEnvironmentProperties );
      for ( Map.Entry<String, String> propEntry : allSparkProperties.entrySet() ) {
        properties.put( propEntry.getKey(), propEntry.getValue() );

      }

      // Properties.store escapes keys and values and writes SPARK_CONFIGURATION plus a timestamp
      // as header comments; try-with-resources closes the stream even when writing fails.
      try ( OutputStream outputStream = new FileOutputStream( conf ) ) {
        properties.store( outputStream, SPARK_CONFIGURATION );
      }
    } catch ( IOException e ) {
      throw new DaemonException( MESSAGE_LOADER.get( UNABLE_CREATE_KETTLE_CONF ), e );
    }
  }

  /**
   * For path /opt/pdi this yields -DisExecutor=true -Djava.library.path=/opt/pdi/libswt/win64,
   * followed by the configured executor options.
   */
  private String executorExtraJavaOptions( final String dataIntegrationPath ) {
    StringBuilder sb = new StringBuilder();
    sb
      .append( ARG_IS_EXECUTOR ).append( Boolean.toString( true ) ).append( WHITE_SPACE )
      .append( ARG_JAVA_LIB ).append( dataIntegrationPath ).append( WIN64 )
      .append( WHITE_SPACE ).append( config.getSparkExecutorExtraJavaOptions() );
    // Any port of zero or more turns on remote debugging, and -1 or below leaves it off. With port
    // 5005 and suspend off, the tail reads suspend=n,address=5005.
    if ( config.getExecutorDebugPort() > -1 ) {
      sb.append( String.format( DEBUG_TEMPLATE, config.getSuspendDebug() ? Y_LWR : N_LWR,
        config.getExecutorDebugPort() ) );
    }
    return sb.toString();
  }

  /**
   * Same shape as the executor options, but it sets -Duser.dir to the installation path instead of
   * the executor flag and uses the driver debug port.
   */
  private String driverExtraJavaOptions( String dataIntegration ) {
    StringBuilder sb = new StringBuilder();
    sb.append( ARG_USER_DIR ).append( dataIntegration ).append( WHITE_SPACE ).append( ARG_JAVA_LIB )
      .append( dataIntegration ).append( WIN64 ).append( WHITE_SPACE )
      .append( config.getSparkDriverExtraJavaOptions() );
    if ( config.getDriverDebugPort() > -1 ) {
      sb.append( String.format( DEBUG_TEMPLATE, config.getSuspendDebug() ? Y_LWR : N_LWR,
        config.getDriverDebugPort() ) );
    }
    return sb.toString();
  }

  private Map<String, String> getAllSparkProperties( String dataIntegrationPath, List<String> jars,
                                              Map<String, Object> pdiParametersProperties,
                                              Map<String, Object> pdiEnvironmentProperties ) {
    Map<String, String> allSparkProperties = new ConcurrentHashMap<>();
    Map<String, String> blackListedSparkProperties = new ConcurrentHashMap<>();

    Map<String, String> sparkPropertiesFromPdiEnvironment = null;
    Map<String, String> sparkPropertiesFromPdiParameters = null;
    Map<String, String> sparkPropertiesFromAppPropertiesAel = null;
    Map<String, String> sparkPropertiesFromAppPropertiesUserDefined = null;

    // Merged later without blacklist filtering, so its spark.jars and spark.yarn.dist.archives
    // values, both on the blacklist, reach the file.
    sparkPropertiesFromAppPropertiesAel = getSparkPropertiesFromAppPropertiesAel( dataIntegrationPath, jars );

    // Get spark props user defined in cluster/spark config properties.
    sparkPropertiesFromAppPropertiesUserDefined = config.userDefinedSparkProperties();

    // get Spark props from pdiEnvironment props
    sparkPropertiesFromPdiEnvironment = getSparkPropertiesFromMap( pdiEnvironmentProperties );

    // get Spark props from pdiParameters props
    sparkPropertiesFromPdiParameters = getSparkPropertiesFromMap( pdiParametersProperties );

    // pdiParameters props > pdiEnvironment props > AEL spark props
    // > config props user defined, in order of priority
    addAllSparkProperties( sparkPropertiesFromAppPropertiesUserDefined, allSparkProperties, blackListedSparkProperties, true );
    // Each putAll overwrites earlier keys, so call order sets precedence. If user-defined config
    // sets spark.executor.memory, the AEL value replaces it, and a pdiParameters value for the
    // same key replaces both.
    addAllSparkProperties( sparkPropertiesFromAppPropertiesAel, allSparkProperties, blackListedSparkProperties, false );
    addAllSparkProperties( sparkPropertiesFromPdiEnvironment, allSparkProperties, blackListedSparkProperties, true );
    addAllSparkProperties( sparkPropertiesFromPdiParameters, allSparkProperties, blackListedSparkProperties, true );

    // Blacklisted keys from all filtered sources are reported in a single warning.
    if ( blackListedSparkProperties != null && !blackListedSparkProperties.isEmpty() ) {
      LOG.warn( MESSAGE_LOADER.get( PRPTY_BLACK_LISTED, blackListedSparkProperties ) );
    }
    return allSparkProperties;
  }

  private void addAllSparkProperties( Map<String, String> sparkPropertiesToAdd, Map<String, String> allSparkProperties,
                                      Map<String, String> allBlacklistedSparkProperties, boolean removeBlacklistedProperties ) {
    Map<String, String> blackListedSparkProperties = null;
    // Filtering removes the keys from the passed map itself before the merge, so blacklisted
    // values never reach allSparkProperties.
    if ( removeBlacklistedProperties ) {
      blackListedSparkProperties = removeBlacklistedSparkProperties( sparkPropertiesToAdd );
    }
    allSparkProperties.putAll( sparkPropertiesToAdd );
    if ( removeBlacklistedProperties && allBlacklistedSparkProperties != null && blackListedSparkProperties != null &&
      !blackListedSparkProperties.isEmpty() ) {
      allBlacklistedSparkProperties.putAll( blackListedSparkProperties );
    }

  }

  /**
   * For jars [a.jar, b.jar], spark.jars becomes a.jar,b.jar; an empty list gives an empty string.
   */
  private Map<String, String> getSparkPropertiesFromAppPropertiesAel( String dataIntegrationPath, List<String> jars ) {
    Map<String, String> sparkPropertiesFromAppPropertiesAel = new ConcurrentHashMap<>();
    sparkPropertiesFromAppPropertiesAel.put( SPARK_PRPTY_DRV_MEMORY, config.getSparkDriverMemory() );
    sparkPropertiesFromAppPropertiesAel
      .put( SPARK_PRPTY_DRV_EXTRA_JOPTS, driverExtraJavaOptions( dataIntegrationPath ) );
    sparkPropertiesFromAppPropertiesAel.put( SPARK_PRPTY_EXEC_MEMORY, config.getSparkExecutorMemory() );
    sparkPropertiesFromAppPropertiesAel.put( SPARK_PRPTY_YARN_DIST_ARCH, config.getAssemblyZip() );
    sparkPropertiesFromAppPropertiesAel
      .put( SPARK_PRPTY_EXEC_EXTRA_JOPTS, executorExtraJavaOptions( dataIntegrationPath ) );
    sparkPropertiesFromAppPropertiesAel.put( SPARK_PRPTY_JARS,
      jars.stream().collect( Collectors.joining( COMMA ) ) );
    return sparkPropertiesFromAppPropertiesAel;
  }

  /**
   * Keeps only keys that start with the case-sensitive prefix spark. and converts their values
   * with toString; a null or empty map yields an empty map.
   */
  private Map<String, String> getSparkPropertiesFromMap( Map<String, Object> propMap ) {
    Map<String, String> sparkPropertiesMap = new ConcurrentHashMap<>();

    if ( propMap != null && !propMap.isEmpty() ) {
      for ( Map.Entry<String, Object> propEntry : propMap.entrySet() ) {
        if ( propEntry.getKey().startsWith( SPARK_PROP_PREFIX ) ) {
          sparkPropertiesMap.put( propEntry.getKey(), propEntry.getValue().toString() );
        }
      }
    }

    return sparkPropertiesMap;
  }

  /**
   * For {spark.master=yarn, spark.executor.cores=2}, this leaves spark.executor.cores in the map
   * and returns {spark.master=yarn}.
   */
  private Map<String, String> removeBlacklistedSparkProperties( Map<String, String> sparkProperties ) {
    Map<String, String> blacklistedSparkProps = new ConcurrentHashMap<>();
    if ( sparkProperties != null && !sparkProperties.isEmpty() ) {
      for ( Map.Entry<String, String> propEntry : sparkProperties.entrySet() ) {
        if ( SparkPropertyBlacklistEnum.isSparkPropertyBlacklisted( propEntry.getKey() ) ) {
          sparkProperties.remove( propEntry.getKey() );
          blacklistedSparkProps.put( propEntry.getKey(), propEntry.getValue() );
        }
      }
    }

    return blacklistedSparkProps;
  }
}
