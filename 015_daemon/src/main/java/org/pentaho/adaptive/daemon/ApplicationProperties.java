/*
 * Spring configuration bean that gathers the daemon's settings from the Spring environment and
 * hands them out through getters. Each field is filled by an @Value placeholder. A default after
 * the colon, often a SpEL literal such as #{-1}, #{false} or #{null}, applies when the key is
 * absent. Keys with no default must be defined for startup to succeed. Apart from the scalar
 * fields, the bean also collects every property under the spark prefix into a map.
 * userDefinedSparkProperties turns that map back into full spark.* keys for callers.
 */
package org.pentaho.adaptive.daemon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.adaptive.daemon.validation.ApplicationPropertyValidate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Configuration
@ConfigurationProperties
@Component
@Validated
@ApplicationPropertyValidate
public class ApplicationProperties {

  /**
   * Prefix that userDefinedSparkProperties puts back in front of each key taken from the spark
   * map.
   */
  private static final String SPARK_PROPERTIES_PRFX = "spark.";

  @Value( "${info.build.version}" )
  private String infoBuildVersion;

  /**
   * Injected environment, exposed unchanged by getEnvironment so callers can read keys that have
   * no field here.
   */
  @Autowired
  private Environment environment;

  /**
   * No default is given after a colon, so the websocketURL key must be defined for this
   * placeholder to resolve.
   */
  @Value( "${websocketURL}" )
  private String websocketURL;

  @Value( "${hadoopConfDir}" )
  private String hadoopConfDir;

  @Value( "${sparkHome}" )
  private String sparkHome;

  @Value( "${hadoopUser}" )
  private String hadoopUser;

  @Value( "${sparkApp}" )
  private String sparkApp;

  @Value( "${sparkAppClass}" )
  private String sparkAppClass;

  @Value( "${sparkMaster}" )
  private String sparkMaster;

  @Value( "${sparkDeployMode}" )
  private String sparkDeployMode;

  /**
   * Defaults to -1 when driverDebugPort is not set; the value is passed through as is.
   */
  @Value( "${driverDebugPort:#{-1}}" )
  private int driverDebugPort;

  @Value( "${executorDebugPort:#{-1}}" )
  private int executorDebugPort;

  @Value( "${suspendDebug:#{false}}" )
  private boolean suspendDebug;

  /**
   * The trailing colon with nothing after it makes the default an empty string rather than null.
   */
  @Value( "${sparkDriverExtraJavaOptions:}" )
  private String sparkDriverExtraJavaOptions;

  @Value( "${sparkExecutorExtraJavaOptions:}" )
  private String sparkExecutorExtraJavaOptions;

  @Value( "${sparkDriverMemory}" )
  private String sparkDriverMemory;

  @Value( "${sparkExecutorMemory}" )
  private String sparkExecutorMemory;

  @Value( "${sparkEventLogEnabled:#{false}}" )
  private boolean sparkEventLogEnabled;

  /**
   * Defaults to null, so callers must handle a missing event log directory.
   */
  @Value( "${sparkEventLogDir:#{null}}" )
  private String sparkEventLogDir;

  @Value( "${assemblyZip}" )
  private String assemblyZip;

  /**
   * The property key is keytabLocation, while the field and getter are named keytab.
   */
  @Value( "${keytabLocation}" )
  private String keytab;

  @Value( "${kerberosPrincipal}" )
  private String kerberosPrincipal;

  @Value( "${disableProxyUser:#{false}}" )
  private boolean disableProxyUser;

  @Value( "${driver.security.keytabLocation:#{null}}" )
  private String driverSecurityKeytabLocation;

  @Value( "${driver.security.principal:#{null}}" )
  private String driverSecurityPrincipal;

  /**
   * Unlike the other boolean flags here, this one defaults to true.
   */
  @Value( "${overwriteConfig:#{true}}" )
  private boolean overwriteConfig;

  /**
   * The SSL settings below default to false, -1 or null, so a disabled SSL setup needs no keys.
   */
  @Value( "${ael.ssl.enabled:#{false}}" )
  private boolean sslEnabled;

  @Value( "${ael.ssl.port:#{-1}}" )
  private int sslServerPort;

  @Value( "${ael.ssl.key-store:#{null}}" )
  private String sslKeyStorePath;

  @Value( "${ael.ssl.key-store-type:#{null}}" )
  private String keyStoreType;

  @Value( "${ael.ssl.key-store-password:#{null}}" )
  private String keyStorePassword;

  @Value( "${ael.ssl.key-password:#{null}}" )
  private String keyPassword;

  @Value( "${ael.unencrypted.port:#{-1}}" )
  private int httpPort;

  @Value( "${http.security.keytabLocation:#{null}}" )
  private String httpSecurityKeytabLocation;

  @Value( "${http.security.principal:#{null}}" )
  private String httpSecurityPrincipal;

  @Value( "${http.security.debug:#{false}}" )
  private boolean httpSecurityDebug;

  /**
   * The three session timeouts are kept as text such as 30s, 1h or 15m; nothing in this class
   * parses them.
   */
  @Value( "${driver.session.timeout:30s}" )
  private String driverSessionTimeout;

  @Value( "${driver.session.maxLiving.timeout:1h}" )
  private String driverSessionMaxLiving;

  @Value( "${driver.session.maxIdle.timeout:15m}" )
  private String driverSessionMaxIdle;

  /**
   * Defaults to 0 when driver.session.maxRequestThreads is absent.
   */
  @Value( "${driver.session.maxRequestThreads:#{0}}" )
  private int maxRequestThreads;

  /**
   * Both websocket buffer sizes default to 2097152, which is 2 × 1024 × 1024.
   */
  @Value( "${driver.websocket.maxMessageBufferSize:#{2097152}}" )
  private int driverWebsocketMaxMessageBufferSize;

  @Value( "${daemon.websocket.maxMessageBufferSize:#{2097152}}" )
  private int daemonWebsocketMaxMessageBufferSize;

  /**
   * The escaped quotes make the default a SpEL string literal, config/enc-ssl.properties.
   */
  @Value( "${ael.ssl.enc-properties:#{\"config/enc-ssl.properties\"}}" )
  private String encFileName;

  public int getHttpPort() {
    return httpPort;
  }

  public Environment getEnvironment() {
    return environment;
  }

  public boolean isSslEnabled() {
    return sslEnabled;
  }

  public String getSslKeyStorePath() {
    return sslKeyStorePath;
  }

  public String getKeyStoreType() {
    return keyStoreType;
  }

  public String getKeyStorePassword() {
    return keyStorePassword;
  }

  public String getKeyPassword() {
    return keyPassword;
  }

  public String getEncFileName() {
    return encFileName;
  }

  public String getInfoBuildVersion() {
    return infoBuildVersion;
  }

  public int getSslServerPort() {
    return sslServerPort;
  }

  public String getWebsocketURL() {
    return websocketURL;
  }

  public String getHadoopConfDir() {
    return hadoopConfDir;
  }

  public String getSparkHome() {
    return sparkHome;
  }

  public String getHadoopUser() {
    return hadoopUser;
  }

  public String getSparkApp() {
    return sparkApp;
  }

  public String getSparkAppClass() {
    return sparkAppClass;
  }

  public String getSparkMaster() {
    return sparkMaster;
  }

  public String getSparkDeployMode() {
    return sparkDeployMode;
  }

  public int getDriverDebugPort() {
    return driverDebugPort;
  }

  public int getExecutorDebugPort() {
    return executorDebugPort;
  }

  public boolean getSuspendDebug() {
    return suspendDebug;
  }

  public String getSparkDriverExtraJavaOptions() {
    return sparkDriverExtraJavaOptions;
  }

  public String getSparkExecutorExtraJavaOptions() {
    return sparkExecutorExtraJavaOptions;
  }

  public String getSparkDriverMemory() {
    return sparkDriverMemory;
  }

  public String getSparkExecutorMemory() {
    return sparkExecutorMemory;
  }

  public String getAssemblyZip() {
    return assemblyZip;
  }

  public String getKeytab() {
    return keytab;
  }

  public String getKerberosPrincipal() {
    return kerberosPrincipal;
  }

  public boolean isDisableProxyUser() {
    return disableProxyUser;
  }

  public String getDriverSecurityKeytabLocation() {
    return driverSecurityKeytabLocation;
  }

  public String getDriverSecurityPrincipal() {
    return driverSecurityPrincipal;
  }

  public boolean isOverwriteConfig() {
    return overwriteConfig;
  }

  public String getHttpSecurityKeytabLocation() {
    return httpSecurityKeytabLocation;
  }

  public String getHttpSecurityPrincipal() {
    return httpSecurityPrincipal;
  }

  public boolean isHttpSecurityDebug() {
    return httpSecurityDebug;
  }

  public String getDriverSessionTimeout() {
    return driverSessionTimeout;
  }

  public String getDriverSessionMaxLiving() {
    return driverSessionMaxLiving;
  }

  public String getDriverSessionMaxIdle() {
    return driverSessionMaxIdle;
  }

  public int getMaxRequestThreads() {
    return maxRequestThreads;
  }

  public boolean isSparkEventLogEnabled() {
    return sparkEventLogEnabled;
  }

  /**
   * sparkEventLogEnabled, sparkEventLogDir and the two buffer sizes are the only fields with
   * setters, so code can override these four after injection.
   */
  public void setSparkEventLogEnabled( boolean sparkEventLogEnabled ) {
    this.sparkEventLogEnabled = sparkEventLogEnabled;
  }

  public String getSparkEventLogDir() {
    return sparkEventLogDir;
  }

  public void setSparkEventLogDir( String sparkEventLogDir ) {
    this.sparkEventLogDir = sparkEventLogDir;
  }

  public int getDriverWebsocketMaxMessageBufferSize() {
    return driverWebsocketMaxMessageBufferSize;
  }

  public void setDriverWebsocketMaxMessageBufferSize( int driverWebsocketMaxMessageBufferSize ) {
    this.driverWebsocketMaxMessageBufferSize = driverWebsocketMaxMessageBufferSize;
  }

  public int getDaemonWebsocketMaxMessageBufferSize() {
    return daemonWebsocketMaxMessageBufferSize;
  }

  public void setDaemonWebsocketMaxMessageBufferSize( int daemonWebsocketMaxMessageBufferSize ) {
    this.daemonWebsocketMaxMessageBufferSize = daemonWebsocketMaxMessageBufferSize;
  }

  /**
   * Spring Boot binds each spark.* property into this map through getSpark, with the prefix
   * removed. For example, spark.executor.cores=4 becomes the key executor.cores. ConcurrentHashMap
   * rejects null keys and values.
   */
  private final Map<String, String> sparkNamespaceMap = new ConcurrentHashMap<>();

  /**
   * Returns the live map, not a copy, so callers that change it change this bean's state.
   */
  public Map<String, String> getSpark() {
    return sparkNamespaceMap;
  }

  /**
   * Builds a new map on each call, so callers can change the result without touching the bound
   * map.
   */
  public Map<String, String> userDefinedSparkProperties() {
    Map<String, String> sparkProps = new ConcurrentHashMap<>();
    Map<String, String> sparkPropNamespaceMap = getSpark();
    // With no spark.* properties the result is an empty map, never null.
    if ( sparkPropNamespaceMap == null || sparkPropNamespaceMap.isEmpty() ) {
      return sparkProps;
    }
    for ( Map.Entry<String, String> propEntry : sparkPropNamespaceMap.entrySet() ) {
      // Restores the full key: executor.cores → spark.executor.cores. Values are copied as they
      // are. No null can reach put, because the source map cannot hold nulls.
      sparkProps.put( SPARK_PROPERTIES_PRFX + propEntry.getKey(), propEntry.getValue() );
    }
    return sparkProps;
  }
}
