/*
 * Puts an embedded Tomcat connector into SSL mode when the daemon properties enable SSL, and works
 * out the key and key store passwords it needs. Passwords given in the properties are used as they
 * are. If either is missing, both are read and decoded from an encoded properties file. If either
 * is still missing, the user is prompted for both, and they are saved back encoded to that file.
 * The password encoder comes from a Spring XML context that is built at most once.
 */
package org.pentaho.adaptive.daemon.config.container;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.Http11NioProtocol;
import org.pentaho.adaptive.daemon.ApplicationProperties;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.pentaho.di.core.encryption.TwoWayPasswordEncoderInterface;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.DefaultPropertiesPersister;

/**
 * Configures the Daemon's SSL support.
 */
@Service
class SslConnectorConfig implements ConnectorConfigService {

  private static final MessageLoader MESSAGES_LOADER = new MessageLoader( SslConnectorConfig.class );
  private static final String SPRING_CONFIG_PATH = "config/spring.xml";
  private static final String SPRING_CONFIG_FILENAME = "spring.xml";
  private static final String PASSWORD_ENCODER = "passwordEncoder";
  private static final String WSS = "wss";
  private static final String SSL_CONF_LOAD_FROM_ENC_PROP = "SslConfig.LoadFromEncProperties";
  private static final String SSL_CNFG_FAILED_TO_LOAD_ENC_PROPERTIES = "SslConfig.FailedToLoadEncProperties";
  private static final String SSL_CNFG_PRPT_SSL_PWD = "SslConfig.PromptForSSLPasswords";
  private static final String SSL_CNFG_KEY_STORE_PASS_PROMPT = "SslConfig.KeyStorePassPrompt";
  private static final String SSL_CNFG_KEY_PASS_PROMPT = "SslConfig.KeyPassPrompt";
  private static final String SSL_CNFG_ENC_FILE_HEADER = "SslConfig.EncFileHeader";
  private static final String SSL_CNFG_FILE_WRT_ERROR = "SslConfig.FileWriteError";
  private static final String SSL_CNFG_ERROR = "SslConfig.Error";
  private static final String AEL_SSL_KEY_PWD = "ael.ssl.key-password";
  private static final String AEL_SSL_KEY_STR_PWD = "ael.ssl.key-store-password";

  private final TwoWayPasswordEncoderInterface encoder;
  private String keyStorePassword;
  private String keyPassword;
  private final ApplicationProperties props;
  /**
   * Memoized, so the XML context is created on the first encoder lookup only. Because it is a
   * field initializer, it is set before the constructor body runs, which lets the public
   * constructor call getPasswordEncoder.
   */
  private final Supplier<ApplicationContext> contextSupplier = Suppliers.memoize( this::getAppContext );
  private final DefaultPropertiesPersister defaultPropertiesPersister;
  private PrintStream OUT = System.out;
  /**
   * Source of prompted passwords when no console is attached; the public constructor wraps
   * standard input.
   */
  private final BufferedReader promptInput;

  /**
   * Constructs a SslConnectorConfig
   * @param props The Daemon's properties
   */
  @Autowired
  public SslConnectorConfig( final ApplicationProperties props ) {
    this.props = props;
    // Either value may be null here, and a null makes apply fall back to the encoded file and then
    // to prompting.
    this.keyStorePassword = props.getKeyStorePassword();
    this.keyPassword = props.getKeyPassword();
    this.encoder = getPasswordEncoder();
    this.defaultPropertiesPersister = new DefaultPropertiesPersister();
    promptInput = new BufferedReader( new InputStreamReader( System.in ) );
  }

  @VisibleForTesting SslConnectorConfig(
    final ApplicationProperties props, final DefaultPropertiesPersister persister,
    final TwoWayPasswordEncoderInterface encoder, BufferedReader promptReader ) {
    this.encoder = encoder;
    this.defaultPropertiesPersister = persister;
    this.props = props;
    this.keyStorePassword = props.getKeyStorePassword();
    this.keyPassword = props.getKeyPassword();
    this.promptInput = promptReader;
  }

  private File getEncFile() {
    return new File( props.getEncFileName() );
  }

  /**
   * Returns without touching the connector when SSL is disabled.
   */
  @Override public void apply( final ConfigurableEmbeddedServletContainer container, final Connector connector ) {
    if ( !shouldApply() ) {
      return;
    }
    // The file and the prompt are used only when one of the two passwords is missing; when both
    // come from the properties they are used as given.
    if ( !unencodedValuesPresent() ) {
      handleEncodedProps();
    }
    setupSslProvider( connector );
  }

  @Override public boolean shouldApply() {
    return props.isSslEnabled();
  }

  @Override public int port() {
    return props.getSslServerPort();
  }

  private void handleEncodedProps() {
    // We have no password
    // Try to use the property file
    loadUnencodedValues();
    // Reached when the file is absent, unreadable or lacks a value. Both passwords are then asked
    // for, not just the missing one, and saved encoded for later starts.
    if ( !unencodedValuesPresent() ) {
      prompt();
      store();
    }
  }

  // Checks to see if there is an encoded properties file and if so, attempts to decode the passwords and set
  // them
  private void loadUnencodedValues() {
    final File encFile = getEncFile();
    if ( !encFile.exists() ) {
      return;
    }
    try ( InputStream in = new FileInputStream( encFile ) ) {
      OUT.println( MESSAGES_LOADER.get( SSL_CONF_LOAD_FROM_ENC_PROP, this.props.getEncFileName() ) );
      final Properties props = new Properties();
      this.defaultPropertiesPersister.load( props, in );
      // Both values are overwritten from the file, so a password set in the properties gives way
      // to the file's value whenever the file loads.
      keyPassword = encoder.decode( props.getProperty( AEL_SSL_KEY_PWD, null ) );
      keyStorePassword = encoder.decode( props.getProperty( AEL_SSL_KEY_STR_PWD, null ) );
    } catch ( IOException e ) {
      // A read failure is only reported, and the passwords keep their earlier values, so
      // handleEncodedProps goes on to prompt.
      OUT.println( MESSAGES_LOADER.get( SSL_CNFG_FAILED_TO_LOAD_ENC_PROPERTIES, this.props.getEncFileName() ) );
    }
  }

  private boolean unencodedValuesPresent() {
    return keyPassword != null && keyStorePassword != null;
  }

  private void setupSslProvider( final Connector connector ) {
    // Throws ClassCastException unless the connector uses the NIO HTTP/1.1 protocol handler.
    final Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
    connector.setSecure( true );
    connector.setScheme( WSS );
    // The port is set here as well, so the connector listens on the SSL port whichever connector
    // it was given.
    connector.setPort( props.getSslServerPort() );
    protocol.setSSLEnabled( true );
    protocol.setKeystoreType( props.getKeyStoreType() );
    protocol.setKeystoreFile( props.getSslKeyStorePath() );
    protocol.setKeyPass( keyPassword );
    protocol.setKeystorePass( keyStorePassword );
  }

  // Prompt the user for SSL passwords
  private void prompt() {
    OUT.println( MESSAGES_LOADER.get( SSL_CNFG_PRPT_SSL_PWD ) );
    OUT.print( MESSAGES_LOADER.get( SSL_CNFG_KEY_STORE_PASS_PROMPT ) );
    keyStorePassword = readLine();
    OUT.print( MESSAGES_LOADER.get( SSL_CNFG_KEY_PASS_PROMPT ) );
    keyPassword = readLine();
  }

  private void store() {
    final Properties encProps = new Properties();
    final TwoWayPasswordEncoderInterface encoder = getPasswordEncoder();
    // Written under the same keys that loadUnencodedValues reads back.
    encProps.setProperty( AEL_SSL_KEY_STR_PWD, encoder.encode( keyStorePassword ) );
    encProps.setProperty( AEL_SSL_KEY_PWD, encoder.encode( keyPassword ) );
    try ( OutputStream out = new FileOutputStream( getEncFile() ) ) {
      this.defaultPropertiesPersister.store( encProps, out, MESSAGES_LOADER.get( SSL_CNFG_ENC_FILE_HEADER ) );
    } catch ( IOException e ) {
      OUT.println( MESSAGES_LOADER.get( SSL_CNFG_FILE_WRT_ERROR, props.getEncFileName() ) );
    }
  }

  private String readLine() {
    // Without a console, for example when input is piped, the line is read in clear text from
    // promptInput; with a console, readPassword reads without echo.
    if ( System.console() == null ) {
      try {
        return this.promptInput.readLine();
      } catch ( IOException e ) {
        OUT.println( MESSAGES_LOADER.get( SSL_CNFG_ERROR ) );
        // Null on a read error; readLine also yields null at end of input, which leaves that
        // password missing.
        return null;
      }
    } else {
      final char[] password = System.console().readPassword();
      return password == null ? null : new String( password );
    }
  }

  private TwoWayPasswordEncoderInterface getPasswordEncoder() {
    return contextSupplier.get().getBean( PASSWORD_ENCODER, TwoWayPasswordEncoderInterface.class );
  }

  private ApplicationContext getAppContext() {
    // The config/spring.xml path is relative to the working directory and takes precedence over
    // spring.xml on the classpath.
    if ( new File( SPRING_CONFIG_PATH ).exists() ) {
      return new FileSystemXmlApplicationContext( SPRING_CONFIG_PATH );
    } else {
      return new ClassPathXmlApplicationContext( SPRING_CONFIG_FILENAME );
    }
  }

}
