package org.pentaho.di.engine.spark.impl.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.hadoop.conf.Configuration;
import org.apache.orc.CompressionKind;
import org.apache.orc.OrcFile;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.impl.functions.AvroConverter;
import org.pentaho.di.engine.spark.impl.SparkTestEngine;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.ael.adapters.TransMetaConverter;

/**
 * The file and table operations on the engine plug-in "spark" as StandaloneSparkMain runs a .ktr: text
 * input (CSV, fixed width) and output, Avro, ORC and Parquet output then input, table output into H2.
 */
@Timeout( 300 )
class FileAndTableOperationsTest {

  private static Engine engine;

  @BeforeAll static void start() throws Exception {
    engine = SparkTestEngine.get();
  }

  /** Runs the .ktr with the variables; a failed run throws. */
  private static void run( String ktr, Map<String, String> variables ) throws Exception {
    Transformation trans = TransMetaConverter.convert(
      new TransMeta( FileAndTableOperationsTest.class.getResource( "/" + ktr ).toString() ) );
    ExecutionContext context = engine.prepare( trans );
    context.setEnvironment( new HashMap<>( variables ) );
    context.execute().get( 120, TimeUnit.SECONDS );
  }

  private static Map<String, String> vars( Path dir, String... keyValues ) {
    Map<String, String> vars = new HashMap<>();
    vars.put( "DATA_DIR", dir.toString() );
    for ( int i = 0; i < keyValues.length; i += 2 ) {
      vars.put( keyValues[ i ], keyValues[ i + 1 ] );
    }
    return vars;
  }

  /** Fixed-width lines to a local CSV file (host text file output) and to part files (Hadoop file output). */
  @Test void fixedWidthTextToCsvAndPartFiles( @TempDir Path dir ) throws Exception {
    Files.write( dir.resolve( "people.txt" ), Arrays.asList( "ann  00251999-12-31", "bob  00301994-06-15" ),
      StandardCharsets.UTF_8 );
    run( "fixed-to-csv.ktr", vars( dir, "IN_FILE", "people.txt" ) );
    assertEquals( Arrays.asList( "name,qty,born", "ann,25,31.12.1999", "bob,30,15.06.1994" ),
      Files.readAllLines( dir.resolve( "fixed.csv" ) ) );
    // the Hadoop file output (no scheme: the default file system) writes a folder of part files
    List<String> parts = new ArrayList<>();
    File[] partFiles = dir.resolve( "parts" ).toFile().listFiles( ( d, name ) -> name.startsWith( "part-" ) );
    Arrays.sort( partFiles );
    for ( File part : partFiles ) {
      parts.addAll( Files.readAllLines( part.toPath() ) );
    }
    assertEquals( Arrays.asList( "19991231|ann", "19940615|bob" ), parts );
  }

  /** A fixed-width line whose number does not parse goes on as a row of the step's fields, all null. */
  @Test void unparsableLineGoesOnAsNullRow( @TempDir Path dir ) throws Exception {
    Files.write( dir.resolve( "people.txt" ), Arrays.asList( "bob  0030", "ann  x025" ), StandardCharsets.UTF_8 );
    run( "fixed-filter.ktr", vars( dir ) );
    assertEquals( Arrays.asList( "," ), Files.readAllLines( dir.resolve( "no-qty.csv" ) ) );
  }

  @Test void missingRequiredFileFailsTheRun( @TempDir Path dir ) {
    ExecutionException failure = assertThrows( ExecutionException.class,
      () -> run( "fixed-to-csv.ktr", vars( dir, "IN_FILE", "absent.txt" ) ) );
    assertInstanceOf( FileNotFoundException.class, failure.getCause().getCause() );
    assertTrue( failure.getCause().getCause().getMessage().contains( "absent.txt" ) );
  }

  @Test void formatsAndTableRoundTrip( @TempDir Path dir ) throws Exception {
    Files.write( dir.resolve( "people.csv" ), Arrays.asList( "name;age;score;born;active", "carl;41;-3;1983-02-01;Y",
      "ann;25;1.5;1999-12-31;Y", "bob;30;2.25;1994-06-15;N" ), StandardCharsets.UTF_8 );
    // the in-memory database of the connection in write-formats.ktr (its URL creates the table)
    try ( Connection c = DriverManager.getConnection( "jdbc:h2:mem:fileops;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT "
      + "EXISTS people (person_name VARCHAR(20), age BIGINT, born TIMESTAMP)", "sa", "" );
          Statement st = c.createStatement() ) {
      st.execute( "INSERT INTO people VALUES ('old', 1, NULL)" );

      run( "write-formats.ktr", vars( dir ) );

      // table output: truncated first, then the mapped fields appended
      List<String> table = new ArrayList<>();
      try ( ResultSet rs = st.executeQuery( "SELECT person_name, age, born FROM people ORDER BY person_name" ) ) {
        while ( rs.next() ) {
          table.add( rs.getString( 1 ) + " " + rs.getLong( 2 ) + " " + rs.getTimestamp( 3 ) );
        }
      }
      assertEquals( Arrays.asList( "ann 25 1999-12-31 00:00:00.0", "bob 30 1994-06-15 00:00:00.0",
        "carl 41 1983-02-01 00:00:00.0" ), table );
    }

    // the writers' settings reach the files
    try ( DataFileReader<Object> avro = new DataFileReader<>( dataFile( dir, "people.avro", ".avro" ),
      new GenericDatumReader<>() ) ) {
      assertEquals( "snappy", avro.getMetaString( "avro.codec" ) );
      assertEquals( "test.people.person", avro.getSchema().getFullName() );
    }
    Configuration conf = new Configuration();
    assertEquals( CompressionKind.ZLIB, OrcFile.createReader( new org.apache.hadoop.fs.Path(
      dataFile( dir, "people.orc", ".orc" ).toURI() ), OrcFile.readerOptions( conf ) ).getCompressionKind() );
    // PARQUET_2_0: integers delta-encoded (version 1 writes them plain)
    assertEquals( "[DELTA_BINARY_PACKED]", ParquetFileReader.readFooter( conf, new org.apache.hadoop.fs.Path(
        dataFile( dir, "people.parquet", ".parquet" ).toURI() ), ParquetMetadataConverter.NO_FILTER )
      .getBlocks().get( 0 ).getColumns().get( 1 ).getEncodings().toString() );

    run( "read-formats.ktr", vars( dir ) );
    List<String> expected = Arrays.asList( "ann;25;1.50;1999-12-31;Y", "bob;30;2.25;1994-06-15;N",
      "carl;41;-3.00;1983-02-01;Y" );
    for ( String format : Arrays.asList( "avro", "orc", "parquet" ) ) {
      assertEquals( expected, Files.readAllLines( dir.resolve( format + "-read.txt" ) ), format );
    }
  }

  /** A date read from Avro and from ORC reaches the next step (text output) as a date. */
  @Test void avroAndOrcDatesStraightToText( @TempDir Path dir ) throws Exception {
    Files.write( dir.resolve( "people.csv" ), Arrays.asList( "name;age;score;born;active", "ann;25;1.5;2021-03-04;Y" ),
      StandardCharsets.UTF_8 );
    run( "write-formats.ktr", vars( dir ) );
    run( "read-dates.ktr", vars( dir ) );
    for ( String format : Arrays.asList( "avro", "orc" ) ) {
      assertEquals( Arrays.asList( "ann;2021-03-04" ), Files.readAllLines( dir.resolve( format + "-dates.txt" ) ), format );
    }
  }

  /** An INET value in its Avro form (the address text) converts to STRING as that same text. */
  @Test void avroInetToStringIsAddressText() {
    assertEquals( "10.0.0.1", AvroConverter.convertFromSourceToTargetDataType( ValueMetaInterface.TYPE_INET,
      ValueMetaInterface.TYPE_STRING, "10.0.0.1" ) );
  }

  /** A value of an unexpected Java type, or one that does not parse, is an error and not a null. */
  @Test void avroValueThatDoesNotConvertIsAnError() {
    IllegalArgumentException failure = assertThrows( IllegalArgumentException.class, () -> AvroConverter
      .convertFromSourceToTargetDataType( ValueMetaInterface.TYPE_STRING, ValueMetaInterface.TYPE_INTEGER, "1.5" ) );
    assertInstanceOf( NumberFormatException.class, failure.getCause() );
    assertTrue( failure.getMessage().startsWith( "Error converting the string value 1.5:" ), failure.getMessage() );
    assertThrows( IllegalArgumentException.class, () -> AvroConverter.convertFromSourceToTargetDataType(
      ValueMetaInterface.TYPE_NUMBER, ValueMetaInterface.TYPE_NUMBER, 5 ) );
  }

  /** The first data file Spark wrote into the output folder. */
  private static File dataFile( Path dir, String folder, String suffix ) {
    File[] files = dir.resolve( folder ).toFile().listFiles( ( d, name ) -> name.endsWith( suffix ) );
    assertTrue( files != null && files.length > 0, folder );
    Arrays.sort( files );
    return files[ 0 ];
  }
}
