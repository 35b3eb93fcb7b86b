package org.pentaho.di.engine.spark.impl.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.api.reporting.Status;
import org.pentaho.di.engine.spark.api.PentahoSparkField;
import org.pentaho.di.engine.spark.impl.SparkTestEngine;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsAelMeta;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsAelMetaValidator;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsCompareField;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.ael.adapters.TransMetaConverter;

/**
 * The row operations and the sub-transformation steps on the engine plug-in "spark", as
 * StandaloneSparkMain runs a .ktr: each reads its rows from a data grid (a host step without a
 * Spark operation, run by the generic operation) and writes every result to a text file.
 */
@Timeout( 300 )
class RowOperationsTest {

  private static final String PEOPLE = "name;city;age";

  @TempDir Path dir;
  private final List<Status> statuses = new CopyOnWriteArrayList<>();

  /** Runs the .ktr (path or URL) with DATA_DIR = the test folder; statuses of the transformation. */
  private void run( String ktr ) throws Exception {
    Transformation trans = TransMetaConverter.convert( new TransMeta( ktr ) );
    org.pentaho.di.engine.api.ExecutionContext context = SparkTestEngine.get().prepare( trans );
    context.setEnvironment( Collections.singletonMap( "DATA_DIR", dir.toString() ) );
    context.subscribe( trans, Status.class, statuses::add );
    context.execute().get( 120, TimeUnit.SECONDS );
  }

  /** The statuses of the transformation once the last is final (it may come after the run's result). */
  private List<Status> finalStatuses() throws InterruptedException {
    for ( int i = 0; i < 100 && !statuses.get( statuses.size() - 1 ).isFinal(); i++ ) {
      Thread.sleep( 100 );
    }
    return statuses;
  }

  private static String resource( String name ) {
    return RowOperationsTest.class.getResource( "/rows/" + name ).toString();
  }

  /** The header, then the rows in file order. */
  private List<String> lines( String file ) throws Exception {
    return Files.readAllLines( dir.resolve( file + ".txt" ) );
  }

  /** The header, then the rows sorted. */
  private List<String> sorted( String file ) throws Exception {
    List<String> lines = new ArrayList<>( lines( file ) );
    Collections.sort( lines.subList( 1, lines.size() ) );
    return lines;
  }

  @Test void filterSortAndUniqueRows() throws Exception {
    run( resource( "rows.ktr" ) );
    assertEquals( Arrays.asList( Status.RUNNING, Status.FINISHED ), finalStatuses() );
    // age >= 18 AND NOT name starting with "c": by age descending
    assertEquals( Arrays.asList( PEOPLE, "eve;Porto;40", "ann;Lisbon;34", "ann;Lisbon;34" ), lines( "adults" ) );
    // the other rows: by name ignoring case, then by age
    assertEquals( Arrays.asList( PEOPLE, "al;Faro;15", "BOB;Porto;16", "Bob;Porto;17", "carl;Lisbon;51",
      "dora;Faro;12" ), lines( "others" ) );
    // unique on the name ignoring case, with the count of each name; which of Bob/BOB stays is open
    assertEquals( "name;city;age;cnt", lines( "unique names" ).get( 0 ) );
    assertEquals( Arrays.asList( "al;1", "ann;2", "bob;2", "carl;1", "dora;1", "eve;1" ), nameAndCount( "unique names" ) );
    assertEquals( Arrays.asList( "ann;2", "bob;2" ), nameAndCount( "duplicates" ) );
    // unique on name and city, case-sensitive: only the second ann goes
    assertEquals( Arrays.asList( PEOPLE, "BOB;Porto;16", "Bob;Porto;17", "al;Faro;15", "ann;Lisbon;34",
      "carl;Lisbon;51", "dora;Faro;12", "eve;Porto;40" ), sorted( "distinct rows" ) );
  }

  private List<String> nameAndCount( String file ) throws Exception {
    return lines( file ).stream().skip( 1 ).map( l -> l.split( ";" ) )
      .map( f -> f[ 0 ].toLowerCase() + ";" + f[ 3 ] ).sorted().collect( Collectors.toList() );
  }

  @Test void groupBy() throws Exception {
    run( resource( "groups.ktr" ) );
    assertEquals( Arrays.asList( Status.RUNNING, Status.FINISHED ), finalStatuses() );
    // sum, count, count distinct, concatenation (in any order), median; ordered by the group
    List<String> totals = lines( "city totals" );
    assertEquals( "city;total;n;names;list;median", totals.get( 0 ) );
    assertEquals( Arrays.asList( "Faro;27;2;2;13.5", "Lisbon;119;3;2;34.0", "Porto;73;3;3;17.0" ),
      totals.stream().skip( 1 ).map( l -> l.replaceAll( ";[^;]*(;[^;]*)$", "$1" ) ).collect( Collectors.toList() ) );
    assertEquals( Arrays.asList( "[al, dora]", "[ann, ann, carl]", "[BOB, Bob, eve]" ), totals.stream().skip( 1 )
      .map( l -> l.split( ";" )[ 4 ].split( "/" ) ).map( a -> { Arrays.sort( a ); return Arrays.toString( a ); } )
      .collect( Collectors.toList() ) );
    // all rows passed, no group fields: every row gets the total of all and its line number
    List<String> all = lines( "with total" );
    assertEquals( "name;city;age;total;nr", all.get( 0 ) );
    assertEquals( Arrays.asList( "1", "2", "3", "4", "5", "6", "7", "8" ),
      all.stream().skip( 1 ).map( l -> l.split( ";" )[ 4 ] ).sorted().collect( Collectors.toList() ) );
    assertTrue( all.stream().skip( 1 ).allMatch( l -> l.split( ";" )[ 3 ].equals( "219" ) ), all.toString() );
    // all rows passed per city: the city's total and the line number in the city
    List<String> perCity = sorted( "with city sum" );
    assertEquals( Arrays.asList( "name;city;age;city_total;nr", "BOB;Porto;16;73", "Bob;Porto;17;73", "al;Faro;15;27",
      "ann;Lisbon;34;119", "ann;Lisbon;34;119", "carl;Lisbon;51;119", "dora;Faro;12;27", "eve;Porto;40;73" ),
      perCity.stream().map( l -> l.replaceAll( ";[^;]*$", "" ).replace( "city_total", "city_total;nr" ) )
        .collect( Collectors.toList() ) );
    assertEquals( "[Faro;1, Faro;2, Lisbon;1, Lisbon;2, Lisbon;3, Porto;1, Porto;2, Porto;3]", perCity.stream().skip( 1 )
      .map( l -> l.split( ";" ) ).map( f -> f[ 1 ] + ";" + f[ 4 ] ).sorted().collect( Collectors.toList() ).toString() );
    // memory group by: max, min, count of any, first and last name of the group
    List<String> memory = lines( "memory totals" );
    assertEquals( "city;oldest;youngest;rows;first_name;last_name", memory.get( 0 ) );
    assertEquals( Arrays.asList( "Faro;15;12;2", "Lisbon;51;34;3", "Porto;40;16;3" ),
      memory.stream().skip( 1 ).map( l -> l.replaceAll( "(;[^;]*){2}$", "" ) ).collect( Collectors.toList() ) );
    assertTrue( memory.get( 1 ).matches( ".*;(dora|al);(dora|al)" ), memory.toString() );
  }

  @Test void concatenationWithApostropheSeparator() throws Exception {
    Path ktr = dir.resolve( "groups-apostrophe.ktr" );
    Files.write( ktr, new String( Files.readAllBytes( Paths.get( new URI( resource( "groups.ktr" ) ) ) ),
      StandardCharsets.UTF_8 ).replace( "<valuefield>/<", "<valuefield>'<" ).replace( "LAST</type></field>",
      "LAST</type></field><field><aggregate>list</aggregate><subject>name</subject><type>CONCAT_STRING</type>"
        + "<valuefield>'</valuefield></field>" ).getBytes( StandardCharsets.UTF_8 ) );
    run( ktr.toString() );
    for ( String file : Arrays.asList( "city totals", "memory totals" ) ) {
      String[] faro = lines( file ).get( 1 ).split( ";" );
      String[] names = faro[ faro.length - ( file.startsWith( "city" ) ? 2 : 1 ) ].split( "'" );
      Arrays.sort( names );
      assertEquals( "[al, dora]", Arrays.toString( names ), file );
    }
  }

  @Test void joinsAndLookup() throws Exception {
    run( resource( "joins.ktr" ) );
    assertEquals( Arrays.asList( Status.RUNNING, Status.FINISHED ), finalStatuses() );
    String header = "name;city;city_1;country";
    assertEquals( Arrays.asList( header, "ann;Lisbon;Lisbon;PT", "bob;Porto;Porto;PT" ), sorted( "inner join" ) );
    assertEquals( Arrays.asList( header, "ann;Lisbon;Lisbon;PT", "bob;Porto;Porto;PT", "dora;Faro;;" ),
      sorted( "left join" ) );
    assertEquals( Arrays.asList( header, ";;Madrid;ES", "ann;Lisbon;Lisbon;PT", "bob;Porto;Porto;PT" ),
      sorted( "right join" ) );
    assertEquals( Arrays.asList( header, ";;Madrid;ES", "ann;Lisbon;Lisbon;PT", "bob;Porto;Porto;PT", "dora;Faro;;" ),
      sorted( "full join" ) );
    // stream lookup of the country, renamed, with a default for a city not in the lookup
    assertEquals( Arrays.asList( "name;city;land", "ann;Lisbon;PT", "bob;Porto;PT", "dora;Faro;??" ),
      sorted( "with country" ) );
  }

  @Test void abortWithAndWithoutError() throws Exception {
    // 8 rows, threshold 3: the transformation fails with the step's message
    ExecutionException failed = assertThrows( ExecutionException.class, () -> run( resource( "abort.ktr" ) ) );
    assertEquals( "more than 3 people", failed.getCause().getMessage() );
    assertEquals( Arrays.asList( Status.RUNNING, Status.FAILED ), finalStatuses() );

    // without error the transformation stops; the rows up to the one past the threshold pass on
    Path ktr = dir.resolve( "abort-no-error.ktr" );
    Files.write( ktr, new String( Files.readAllBytes( Paths.get( new URI( resource( "abort.ktr" ) ) ) ),
      StandardCharsets.UTF_8 ).replace( "<abort_with_error>Y", "<abort_with_error>N" ).getBytes( StandardCharsets.UTF_8 ) );
    run( ktr.toString() );
    assertEquals( Arrays.asList( PEOPLE, "ann;Lisbon;34", "Bob;Porto;17", "BOB;Porto;16", "carl;Lisbon;51" ),
      lines( "kept" ) );
  }

  @Test void transformationExecutor() throws Exception {
    run( resource( "executor.ktr" ) );
    assertEquals( Arrays.asList( Status.RUNNING, Status.FINISHED ), finalStatuses() );
    // rows from result -> group by -> rows to result, the result rows sent to their target
    assertEquals( Arrays.asList( "city;total", "Faro;27", "Lisbon;119", "Porto;73" ), sorted( "city totals" ) );
    // the input rows sent on to the executor's output step
    assertEquals( 9, lines( "passed" ).size() );
    // records from stream picks its fields by name (case ignored), in its own order
    assertEquals( Arrays.asList( "age;name", "34;ann", "34;ann", "40;eve", "51;carl" ), sorted( "ages" ) );
  }

  @Test void uniqueRowsValidationCollectsEveryError() {
    UniqueRowsAelMeta meta = new UniqueRowsAelMeta();
    meta.setAddCounterToOputut( true );
    meta.setRedirectDuplicateRow( true );
    PentahoSparkField field = new PentahoSparkField();
    field.setFieldName( "unit price" );
    UniqueRowsCompareField compareField = new UniqueRowsCompareField();
    compareField.setCompareField( field );
    meta.setCompareFields( Collections.singletonList( compareField ) );
    String message = assertThrows( RuntimeException.class, () -> UniqueRowsAelMetaValidator
      .init( meta, Collections.emptySet(), Collections.emptySet() ).validate() ).getMessage();
    assertEquals( 3, new TreeSet<>( Arrays.asList( message.split( "Validation Error \\d:" ) ) ).size() - 1, message );
    assertTrue( message.contains( "unit price" ), message );
  }
}
