/*
 * Starts one Spark application per execution request through SparkLauncher and returns the handle
 * that tracks it. execute builds the child environment from ApplicationProperties and picks a
 * local or YARN launcher from the configured master. It then finds the driver jar and every jar in
 * the app's lib folder, and has SparkConfigGenerator write defaults into the folder exported as
 * SPARK_CONF_DIR. Next it appends positional and key=value driver arguments. Kerberos or
 * proxy-user flags come last through addSparkSecurityArgs, which first consults
 * hasSecurityProperties. Everything is set before startApplication spawns the process.
 */
package org.pentaho.adaptive.daemon.spark;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.launcher.SparkAppHandle;
import org.apache.spark.launcher.SparkLauncher;
import org.pentaho.adaptive.daemon.ApplicationProperties;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.pentaho.adaptive.daemon.validation.ValidatorHelper;
import org.pentaho.di.engine.api.remote.ExecutionRequest;
import org.pentaho.di.engine.model.ActingPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SparkRunner {
  private static final Logger LOG = LoggerFactory.getLogger( SparkRunner.class );

  /**
   * Appended to the configured websocket URL to form the second positional driver argument.
   */
  private static final String ENDPOINT_SRV = "/execution";
  private static final String ENV_PROPERTY_TRANSFORMATION_NAME = "Internal.Transformation.Name";
  private static final String ADAPTIVE_EXECUTION_DIR = "/adaptive-execution";
  private static final String SPARK_CONF_DIR_NAME = "sparkConf";
  private static final String YARN = "yarn";
  private static final String SPARK_HOME = "SPARK_HOME";
  private static final String SPARK_CONF_DIR = "SPARK_CONF_DIR";
  private static final String HADOOP_CONF_DIR = "HADOOP_CONF_DIR";
  private static final String HADOOP_USER_NAME = "HADOOP_USER_NAME";
  private static final String SPARK_EVLOG_ENBL = "spark.eventLog.enabled";
  private static final String SPARK_EVLOG_DIR = "spark.eventLog.dir";
  private static final String LIB = "lib";
  private static final String PDI_SPK_DRV = "pdi-spark-driver";
  private static final String JAR_EXT = ".jar";

  //Driver application arguments
  private static final String KTAB_LOC = "keytabLocation=%s";
  private static final String KRB_PRINC = "kerberosPrincipal=%s";
  private static final String DRV_SEC_KTAB = "driver.security.keytabLocation=%s";
  private static final String DRV_SEC_PRINC = "driver.security.principal=%s";
  private static final String DSB_PRXY_USER = "disableProxyUser=%s";
  private static final String DRV_WSCK_MAX_BUF_SIZE = "driverWebsocketMaxMessageBufferSize=%s";
  private static final String DRV_MAX_LVNG_TOUT = "driverMaxLivingTimeout=%d";
  private static final String DRV_MAX_IDLE_TOUT = "driverMaxIdleTimeout=%d";
  private static final String MX_REQ_THREADS = "maxRequestThreads=%d";

  //MSG
  private static final String SPK_RUN_NOMAIN_JAR_ERROR = "SparkRunner.NoMainJarError";
  private static final String SPARK_RUNNER_ERROR = "SparkRunner.UnexpectedError";
  private static final String SPARK_RUNNER_PRXY_USER_NOT_SPECIFIED = "SparkRunner.ProxyUserNotSpecifiedError";
  private static final String SPARK_RUNNER_PROXY_USER_NO_PRINC_WARN  = "SparkRunner.ProxyUserNoPrincipalWarning";
  private static final String SPARK_RUNNER_NO_KEYTAB_WARN  = "SparkRunner.NoKeyTabWarning";

  // Parameters: Client and cluster
  private static final String ARG_PRINCIPAL = "--principal";
  private static final String ARG_KTAB = "--keytab";
  private static final String ARG_PRX_USER = "--proxy-user";

  /**
   * Source of every launcher setting, driver argument and security decision; values are read on
   * each call and nothing is cached in this class.
   */
  private ApplicationProperties config;
  private SparkConfigGenerator sparkConfigGenerator;

  private static final MessageLoader MESSAGE_LOADER = new MessageLoader( SparkRunner.class );

  @Autowired
  public SparkRunner( ApplicationProperties applicationProperties, SparkConfigGenerator sparkConfigGenerator ) {
    this.config = applicationProperties;
    this.sparkConfigGenerator = sparkConfigGenerator;
  }

  /**
   * Does not wait for the application to finish. An IOException from scanning lib or from spawning
   * is wrapped in a RuntimeException. A missing driver jar raises IllegalStateException, and a
   * proxy user with the anonymous principal raises RuntimeException; neither of these two is
   * caught here.
   */
  public SparkAppHandle execute( ExecutionRequest executionRequest ) {
    try {
      // Parameters common to yarn and local
      String requestId = executionRequest.getRequestId();
      Principal principal = executionRequest.getActingPrincipal();
      // The comparison ignores case, so "YARN" or "yarn" gets a launcher with the configured
      // deploy mode, and anything else, such as "local[4]", gets a plain one; the raw value still
      // goes to setMaster below.
      boolean isYarn = config.getSparkMaster()
        .equalsIgnoreCase( YARN );
      // A missing entry leaves the application name null, and a value that is not a String fails
      // this cast with ClassCastException.
      String transformationName = (String) executionRequest.getEnvironment()
        .get( ENV_PROPERTY_TRANSFORMATION_NAME );
      // For sparkApp "/opt/pdi" this gives "/opt/pdi/adaptive-execution/sparkConf", the same
      // directory later passed to createSparkDefaults.
      File confDir = new File( config.getSparkApp() + ADAPTIVE_EXECUTION_DIR, SPARK_CONF_DIR_NAME );

      File dataIntegrationHome = new File( config.getSparkApp() );
           // Setup Env
      Map<String, String> env = new HashMap<String, String>();
      // These variables become the environment of the launched process, so Spark reads its
      // configuration from confDir rather than from its own conf folder.
      env.put( SPARK_HOME, config.getSparkHome() );
      env.put( SPARK_CONF_DIR, confDir.toString() );
      env.put( HADOOP_CONF_DIR, config.getHadoopConfDir() );
      env.put( HADOOP_USER_NAME, config.getHadoopUser() );

      // Select type of SparkLancher: local and YARN
      SparkLauncher sparkLauncher;
      if ( isYarn ) {
        sparkLauncher = yarnSparkLauncher( env );
      } else {
        sparkLauncher = localSparkLauncher( env );
      }

      sparkLauncher.setMaster( config.getSparkMaster() );
      sparkLauncher.directory( dataIntegrationHome ); // The current working directory of the spark process
      sparkLauncher.setVerbose( true );

      // Set application name
      sparkLauncher.setAppName( transformationName );

      // Configure spark history server
      sparkLauncher.setConf( SPARK_EVLOG_ENBL, String.valueOf( config.isSparkEventLogEnabled() ) );
      // The enabled flag is always set, but the log directory only when logging is on and a
      // directory is configured; otherwise Spark's own default applies.
      if(config.isSparkEventLogEnabled() && ( config.getSparkEventLogDir() != null ) ) {
        sparkLauncher.setConf( SPARK_EVLOG_DIR, config.getSparkEventLogDir() );
      }

      Path lib = FileSystems.getDefault()
        .getPath( config.getSparkApp(), LIB );

      Path engineJarPath;
      // Depth 1 searches only lib's direct entries. The driver jar is the first path containing
      // "pdi-spark-driver" and ending in ".jar", such as lib/pdi-spark-driver.jar; if several
      // match, whichever the listing yields first wins. try-with-resources closes the directory
      // stream.
      try ( Stream<Path> driverJars = Files.find( lib, 1, ( path, basicFileAttributes
      ) -> path.toString()
        .contains( PDI_SPK_DRV )
        && path.toString()
        .endsWith( JAR_EXT ) ) ) {
        engineJarPath = driverJars
        .findFirst()
        .orElseThrow( () -> new IllegalStateException( MESSAGE_LOADER.get( SPK_RUN_NOMAIN_JAR_ERROR ) ) );
      }

      final List<String> jars;
      // Every .jar in lib, the driver jar included, becomes an absolute file URI such as
      // file:/opt/pdi/lib/a.jar for the generated Spark defaults.
      try ( Stream<Path> libJars = Files.find( lib, 1, ( path, basicFileAttributes ) -> path.toString()
        .endsWith( JAR_EXT ) ) ) {
        jars = libJars
        .map( p -> p.toFile().getAbsoluteFile().toURI().toString() )
        .collect( Collectors.toList() );
      }

      // Generate Spark Configuration data
      this.sparkConfigGenerator.createSparkDefaults( confDir, jars, executionRequest.getParameters(), executionRequest.getEnvironment() );

      // Update spark launcher properties
      sparkLauncher.setAppResource( engineJarPath.toAbsolutePath()
        .toString() );
      // The class the driver jar is started with comes from configuration, not from the jar
      // itself.
      sparkLauncher.setMainClass( config.getSparkAppClass() );

      // Arguments position is used to configure driver.
      Stream<String> streamAppArgs = Stream.of( 
        requestId, 
        config.getWebsocketURL() + ENDPOINT_SRV, 
        String.format( KTAB_LOC, config.getKeytab() ), 
        String.format( KRB_PRINC, config.getKerberosPrincipal() ),
        String.format( DRV_SEC_KTAB, config.getDriverSecurityKeytabLocation() ), 
        String.format( DRV_SEC_PRINC, config.getDriverSecurityPrincipal() ), 
        String.format( DSB_PRXY_USER, config.isDisableProxyUser() ), 
        String.format( DRV_WSCK_MAX_BUF_SIZE, config.getDriverWebsocketMaxMessageBufferSize() ) );
      // A null config value is formatted as the text "null", for example "keytabLocation=null",
      // and is still passed to the driver.
      streamAppArgs.forEach( arg -> sparkLauncher.addAppArgs( arg ));
          
      // Session limits are configured as time strings and sent to the driver in milliseconds, as
      // converted by ValidatorHelper.getTimeAsMs.
      sparkLauncher.addAppArgs(
        String.format( DRV_MAX_LVNG_TOUT, ValidatorHelper.getTimeAsMs( config.getDriverSessionMaxLiving() ) ) );
      sparkLauncher.addAppArgs(
        String.format( DRV_MAX_IDLE_TOUT, ValidatorHelper.getTimeAsMs( config.getDriverSessionMaxIdle() ) ) );
      sparkLauncher.addAppArgs( String.format( MX_REQ_THREADS, config.getMaxRequestThreads() ) );

      // These are spark-submit options added with addSparkArg, not application arguments, so their
      // position relative to the arguments above does not matter to the driver.
      addSparkSecurityArgs( principal, sparkLauncher );    	
      sparkLauncher.setVerbose( true );

      // Returns as soon as the process is launched; callers follow its state through the handle.
      return sparkLauncher.startApplication();
    } catch ( IOException e ) {
      throw new RuntimeException( MESSAGE_LOADER.get( SPARK_RUNNER_ERROR ), e );
    }
  }


  /**
   * Adds nothing when hasSecurityProperties is false or the keytab file is absent on this host.
   * With proxy user disabled it passes --principal and --keytab so the job runs as the configured
   * principal. Otherwise it passes --proxy-user with the acting principal's name.
   */
  void addSparkSecurityArgs( Principal actingPrincipal, SparkLauncher sparkLauncher ) {
    if ( !hasSecurityProperties() ) {
      return;
    }
    String keytab = config.getKeytab();
    // keytab cannot be null here, because hasSecurityProperties returns false for a null keytab.
    if (!(new File( keytab ).exists())) {
      return;
    }
    
    if ( config.isDisableProxyUser() ) {
      // Only add when proxy user is disabled.
      sparkLauncher.addSparkArg( ARG_PRINCIPAL, config.getKerberosPrincipal() );
      sparkLauncher.addSparkArg( ARG_KTAB, keytab );
    } else {
      // A proxy user needs a named acting principal.
      if ( ActingPrincipal.ANONYMOUS.equals( actingPrincipal ) ) {
        throw new RuntimeException(MESSAGE_LOADER.get( SPARK_RUNNER_PRXY_USER_NOT_SPECIFIED ));
      }

      // For example, an acting principal named "etl" yields "--proxy-user etl".
      sparkLauncher.addSparkArg( ARG_PRX_USER, actingPrincipal.getName() );
    }
  }

  /**
   * Returns false, with a warning, when proxy user is disabled but no Kerberos principal is set,
   * or when no keytab path is set at all. In proxy-user mode a missing principal is not checked:
   * disableProxyUser=false, keytab "/k.keytab" and principal null give true.
   */
  boolean hasSecurityProperties() {
    if ( config.isDisableProxyUser() && config.getKerberosPrincipal() == null ) {
      LOG.warn( MESSAGE_LOADER.get (SPARK_RUNNER_PROXY_USER_NO_PRINC_WARN) );
      return false;
    }

    // No keytab configured
    if ( config.getKeytab() == null ) {
      LOG.warn( MESSAGE_LOADER.get( SPARK_RUNNER_NO_KEYTAB_WARN ) );
      return false;
    }
    
    return true;
  }


  private SparkLauncher localSparkLauncher( Map<String, String> env ) {
    return new SparkLauncher( env );
  }

  /**
   * Only the YARN path applies the configured deploy mode; local launchers keep SparkLauncher's
   * default.
   */
  private SparkLauncher yarnSparkLauncher( Map<String, String> env ) {

    SparkLauncher yarnSpark = new SparkLauncher( env );
    yarnSpark.setDeployMode( config.getSparkDeployMode() );

    return yarnSpark;
  }

}
