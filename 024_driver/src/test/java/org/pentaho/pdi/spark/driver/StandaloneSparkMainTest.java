/*
 * Starts StandaloneSparkMain as a separate java process with the test's class path, then checks
 * its exit code, console output and written files. It covers a successful run, a bad option and a
 * missing transformation file. start builds the command, uses the temporary folder as working
 * directory, and sends stdout and stderr to out.txt and err.txt there. exitCode waits with a limit
 * below the class-wide 200 s timeout, so a hang is reported by the test itself.
 */
package org.pentaho.pdi.spark.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The command-line start of StandaloneSparkMain, in its own JVM as a user starts it. */
@Timeout( 200 )
class StandaloneSparkMainTest {

  private static Process start( Path dir, String... args ) throws Exception {
    List<String> command = new ArrayList<>();
    // Uses the same java executable as the running test, so the child runs on the same JDK.
    command.add( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString() );
    // Spark's --add-opens, as this test JVM got them
    command.addAll( ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
      .filter( a -> a.startsWith( "--add-opens" ) || a.startsWith( "-XX:+IgnoreUnrecognized" )
        || a.startsWith( "-Djdk.reflect" ) ).collect( Collectors.toList() ) );
    // The temporary folder is passed as the DATA_DIR system property. The Spark driver is bound to
    // the loopback address and its web UI is turned off. The Surefire class path property is
    // preferred when set, because under Surefire java.class.path can hold only the booter jar.
    command.addAll( Arrays.asList( "-DDATA_DIR=" + dir, "-Dspark.driver.host=127.0.0.1",
      "-Dspark.driver.bindAddress=127.0.0.1", "-Dspark.ui.enabled=false", "-cp",
      System.getProperty( "surefire.test.class.path", System.getProperty( "java.class.path" ) ),
      StandaloneSparkMain.class.getName() ) );
    command.addAll( Arrays.asList( args ) );
    return new ProcessBuilder( command ).directory( dir.toFile() )
      .redirectOutput( dir.resolve( "out.txt" ).toFile() ).redirectError( dir.resolve( "err.txt" ).toFile() ).start();
  }

  private static int exitCode( Process process ) throws Exception {
    // Kills the child after 180 s, so a hung Spark run fails with a clear message instead of
    // hitting the 200 s class timeout.
    if ( !process.waitFor( 180, TimeUnit.SECONDS ) ) {
      process.destroyForcibly();
      throw new AssertionError( "no exit within 180 s" );
    }
    return process.exitValue();
  }

  @Test void runsKtrOnSparkAndPrintsTheStepTable( @TempDir Path dir ) throws Exception {
    // Unsorted input. The expected sorted.txt orders the cities by population, largest first:
    // 2100000, 522000, 320000, 236000.
    Files.write( dir.resolve( "cities.csv" ), Arrays.asList( "Lyon,522000", "Paris,2100000", "Nantes,320000",
      "Lille,236000" ), StandardCharsets.UTF_8 );
    File ktr = new File( getClass().getResource( "/sort-cities.ktr" ).toURI() );
    Process process = start( dir, "-ktrFile=" + ktr, "-runInDriver=Y" );
    int code = exitCode( process );
    String out = new String( Files.readAllBytes( dir.resolve( "out.txt" ) ), StandardCharsets.UTF_8 );
    // On a non-zero exit the failure message shows both stdout and stderr of the child.
    assertEquals( 0, code, out + new String( Files.readAllBytes( dir.resolve( "err.txt" ) ), StandardCharsets.UTF_8 ) );
    assertEquals( Arrays.asList( "Paris,2100000", "Lyon,522000", "Nantes,320000", "Lille,236000" ),
      Files.readAllLines( dir.resolve( "sorted.txt" ) ) );
    assertTrue( out.contains( "Using engine spark" ), out );
    // The header and the data row share one format: a 32-wide left-aligned step id, then four
    // 10-wide right-aligned columns. For "sorted cities" these are 4 in, 4 out, 0 dropped and 0 in
    // flight.
    assertTrue( out.contains( String.format( "%-32s|%10s%10s%10s%10s", "Step ID", "in", "out", "dropped", "inFlight" ) ),
      out );
    assertTrue( out.contains( String.format( "%-32s|%10s%10s%10s%10s", "sorted cities", 4, 4, 0, 0 ) ), out );
    assertTrue( out.contains( ": FINISHED" ), out );
  }

  @Test void badOptionPrintsUsageAndExitsWith2( @TempDir Path dir ) throws Exception {
    // -ktr is not an accepted option, so the child must print the usage text, including the
    // -ktrFile line, and exit with code 2.
    Process process = start( dir, "-ktr=x.ktr" );
    assertEquals( 2, exitCode( process ) );
    String out = new String( Files.readAllBytes( dir.resolve( "out.txt" ) ), StandardCharsets.UTF_8 );
    assertTrue( out.contains( "-ktrFile=<value>" ) && out.contains( "The transformation file (.ktr) to run" ), out );
  }

  @Test void unreadableKtrEndsWithExitCode1( @TempDir Path dir ) throws Exception {
    // The file does not exist, so the run must end with code 1 and name the file on stderr.
    Process process = start( dir, "-ktrFile=" + dir.resolve( "missing.ktr" ), "-runInDriver=Y" );
    assertEquals( 1, exitCode( process ) );
    String err = new String( Files.readAllBytes( dir.resolve( "err.txt" ) ), StandardCharsets.UTF_8 );
    assertTrue( err.contains( "missing.ktr" ), err );
  }
}
