/*
 * Launches the driver's main class through SparkLauncher in local mode with the driver's jars and
 * the service argument "service-1", then waits until its log shows the service started. It checks
 * that the application is still running three seconds later, then kills it and checks that the
 * handle reached a final state. The read helper supplies assertion messages with the log text, or
 * with the exception text when the log can't be read.
 */
package org.pentaho.adaptive.daemon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.launcher.SparkAppHandle;
import org.apache.spark.launcher.SparkLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver's service mode (024 SparkMain), submitted like the daemon submits the driver: it opens its
 * Spark session and holds the service barrier until the application is killed.
 */
@Timeout( 180 )
class SparkMainTest {

  @Test void holdsServiceBarrierUntilKilled( @TempDir Path dir ) throws Exception {
    // The working directory must be a module folder, because its parent is used as the root that
    // holds 024_driver and stubs; the system property "tgt" replaces the build folder name, which
    // defaults to "target".
    Path root = Paths.get( "" ).toAbsolutePath().getParent();
    Path lib = root.resolve( "024_driver/" + System.getProperty( "tgt", "target" ) + "/spark-app/lib" );
    List<Path> jars;
    try ( Stream<Path> files = Files.list( lib ) ) {
      jars = files.collect( Collectors.toList() );
    }
    Path log = dir.resolve( "spark-main.log" );
    // The app resource is the first listed jar whose path contains "pdi-spark-driver", and get()
    // throws if there is none. Every jar in the folder also goes into spark.jars, as file URIs
    // joined by commas. Output and error share one log file, which the loop below scans.
    SparkAppHandle handle = new SparkLauncher().setSparkHome( root.resolve( "stubs/spark-home" ).toString() )
      .setMaster( "local[1]" ).setMainClass( "org.pentaho.pdi.spark.driver.SparkMain" ).addAppArgs( "service-1" )
      .setAppResource( jars.stream().filter( p -> p.toString().contains( "pdi-spark-driver" ) ).findFirst().get()
        .toString() )
      .setConf( "spark.jars", jars.stream().map( p -> p.toUri().toString() ).collect( Collectors.joining( "," ) ) )
      .setConf( "spark.driver.host", "127.0.0.1" ).setConf( "spark.driver.bindAddress", "127.0.0.1" )
      .setConf( "spark.ui.enabled", "false" ).redirectOutput( log.toFile() ).redirectError( log.toFile() )
      .startApplication();
    try {
      // Right after launch the log file may not exist yet, so both conditions are checked on every
      // 500 ms poll. If the application reaches a final state before the marker appears, the test
      // fails at once instead of waiting out the 180 s class timeout.
      while ( !log.toFile().exists()
        || !new String( Files.readAllBytes( log ), StandardCharsets.UTF_8 ).contains( "Executing service service-1" ) ) {
        assertFalse( handle.getState().isFinal(), () -> "SparkMain ended: " + read( log ) );
        Thread.sleep( 500 );
      }
      // The extra three seconds show that the driver keeps running after starting the service
      // instead of returning.
      Thread.sleep( 3000 );
      assertFalse( handle.getState().isFinal(), () -> "barrier not held: " + read( log ) );
    } finally {
      // Killing in finally stops the driver even when an assertion above has failed.
      handle.kill();
    }
    assertTrue( handle.getState().isFinal() );
  }

  private static String read( Path log ) {
    try {
      return new String( Files.readAllBytes( log ), StandardCharsets.UTF_8 );
    } catch ( Exception e ) {
      return e.toString();
    }
  }
}
