/*
 * Starts the daemon through Spring Boot with invalid settings and compares the set of validation
 * messages it stops with. It also checks the size and time conversions of ValidatorHelper, and
 * starts the daemon once with SSL on to see the typed passwords stored encoded. The violations
 * helper adds an existing sparkApp folder, expects the start to throw, walks the cause chain to
 * the BindException and collects the default messages into a sorted set, so neither order nor
 * repeats count. The tests that change a System property or System.in restore it in a finally
 * block, because every test shares the JVM.
 */
package org.pentaho.adaptive.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.adaptive.daemon.validation.ValidatorHelper;
import org.pentaho.di.core.encryption.MaskedPasswordEncoder;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.validation.BindException;

/**
 * The daemon's start with bad settings (config/application.properties of the module folder, overridden
 * on the command line) and the SSL passwords typed in when no terminal is there.
 */
@Timeout( 120 )
class DaemonConfigurationTest {

  /**
   * JUnit gives each test a fresh temporary folder. It serves as the sparkApp folder, holds a
   * keytab path that does not exist, and receives the generated key store and encoded password
   * file.
   */
  @TempDir Path dir;

  @Test void badSettingsStopTheDaemonWithTheirValidationMessages() {
    // an empty value is refused on the command line: as a system property it still comes before the file
    System.setProperty( "sparkMaster", "" );
    try {
      assertEquals( set( "sparkMaster is mandatory", "sparkMaster must be local, local[N], local[*] or yarn",
          "sparkDriverMemory must be a number with an optional unit "
          + "(b, k, kb, m, mb, g, gb, t, tb, p, pb)", "websocketURL is not a valid web socket URL (ws://host:port or "
          + "wss://host:port)" ),
        violations( "--sparkDriverMemory=1.5g", "--websocketURL=127.0.0.1:53000" ) );
    } finally {
      System.clearProperty( "sparkMaster" );
    }
    // Each argument fails its own rule, except two arguments that fail two each. A keytabLocation
    // on its own needs kerberosPrincipal and must also exist. SSL enabled with no key store lacks
    // both key-store and key-store-type. ael.ssl.port=0 adds no message.
    assertEquals( set( "sparkMaster must be local, local[N], local[*] or yarn",
      "sparkDeployMode must be client or cluster", "ael.unencrypted.port must be a port number from -1 to 65535",
      "driver.session.timeout must be a number with an optional unit (d, h, m, s, ms, ns)",
      "kerberosPrincipal is mandatory when keytabLocation is set", "keytabLocation does not exist",
      "ael.ssl.key-store is mandatory when SSL is enabled", "ael.ssl.key-store-type is mandatory when SSL is enabled" ),
      violations( "--sparkMaster=local[two]", "--sparkDeployMode=both", "--ael.unencrypted.port=70000",
        "--driver.session.timeout=30 seconds", "--keytabLocation=" + dir.resolve( "none.keytab" ),
        "--ael.ssl.enabled=true", "--ael.ssl.port=0" ) );
  }

  @Test void sizesAndTimesConvertWithTheirUnits() {
    // Seconds and minutes scale to milliseconds: 90s gives 90 × 1000 = 90,000 and 2m gives 2 ×
    // 60,000 = 120,000.
    assertEquals( 90_000L, ValidatorHelper.getTimeAsMs( "90s" ) );
    assertEquals( 120_000L, ValidatorHelper.getTimeAsMs( "2m" ) );
    // Sizes use powers of 1024, and the upper-case M is accepted: 512M gives 512 × 1024 × 1024
    // bytes. A bare 2 with no unit is read as 2 GiB.
    assertEquals( 512L * 1024 * 1024, ValidatorHelper.getMemAsBytes( "512M" ) );
    assertEquals( 2L * 1024 * 1024 * 1024, ValidatorHelper.getMemAsBytes( "2" ) );
    assertTrue( ValidatorHelper.isValidWebsocketURL( "wss://127.0.0.1:53443" ) );
    assertFalse( ValidatorHelper.isValidWebsocketURL( "http://127.0.0.1:53000/ws" ) );
  }

  @Test void sslPasswordsAreAskedWithoutTerminalAndStoredEncoded() throws Exception {
    Path keyStore = dir.resolve( "daemon.p12" );
    String keytool = System.getProperty( "java.home" ) + "/bin/keytool";
    // Creates a PKCS12 key store whose store and key passwords are both secret1, and asserts that
    // keytool exits with 0.
    assertEquals( 0, new ProcessBuilder( keytool, "-genkeypair", "-alias", "daemon", "-keyalg", "RSA",
      "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass",
      "secret1", "-keypass", "secret1", "-validity", "2" ).inheritIO().start().waitFor() );
    Path encFile = dir.resolve( "enc-ssl.properties" );
    InputStream stdin = System.in;
    // With no console in the test, the daemon reads the key-store password and then the key
    // password from standard input, one line each. Both lines must be queued before
    // SpringApplication.run starts.
    System.setIn( new ByteArrayInputStream( "secret1\nsecret1\n".getBytes( StandardCharsets.UTF_8 ) ) );
    try ( ConfigurableApplicationContext daemon = SpringApplication.run( DaemonMain.class, "--ael.unencrypted.port=-1",
      "--ael.ssl.enabled=true", "--ael.ssl.port=0", "--ael.ssl.key-store=" + keyStore, "--ael.ssl.key-store-type=PKCS12",
      "--ael.ssl.enc-properties=" + encFile, "--websocketURL=wss://127.0.0.1:53443", "--sparkApp=" + dir ) ) {
      Properties stored = new Properties();
      try ( InputStream in = new FileInputStream( encFile.toFile() ) ) {
        stored.load( in );
      }
      // The store password round-trips through MaskedPasswordEncoder back to secret1; for the key
      // password, only its Enc: prefix is checked.
      assertEquals( "secret1", new MaskedPasswordEncoder().decode( stored.getProperty( "ael.ssl.key-store-password" ) ) );
      assertTrue( stored.getProperty( "ael.ssl.key-password" ).startsWith( "Enc:" ) );
    } finally {
      // Restores the real standard input even when the start or an assertion fails.
      System.setIn( stdin );
    }
  }

  /** The validation messages the daemon stops with; sparkApp is set to a folder that exists. */
  private Set<String> violations( String... args ) {
    // sparkApp is appended last, so every start has an existing folder and none of the expected
    // sets has to list a sparkApp message.
    String[] all = Stream.concat( Arrays.stream( args ), Stream.of( "--sparkApp=" + dir ) ).toArray( String[]::new );
    // The start must throw. If it ever succeeds, close stops the daemon before assertThrows
    // reports the failure.
    Throwable e = assertThrows( Exception.class, () -> SpringApplication.run( DaemonMain.class, all ).close() );
    // The BindException may be wrapped several levels deep; reaching the end of the cause chain
    // fails with no validation messages.
    while ( !( e instanceof BindException ) ) {
      assertTrue( e.getCause() != null, "no validation messages" );
      e = e.getCause();
    }
    // A TreeSet makes the comparison ignore order and collapse duplicate messages.
    return ( (BindException) e ).getAllErrors().stream().map( error -> error.getDefaultMessage() )
      .collect( Collectors.toCollection( TreeSet::new ) );
  }

  private static Set<String> set( String... messages ) {
    return new TreeSet<>( Arrays.asList( messages ) );
  }
}
