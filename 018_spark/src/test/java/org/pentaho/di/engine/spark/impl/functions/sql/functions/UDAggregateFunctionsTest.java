/*
 * Builds a local Spark session with two threads and two shuffle partitions, registers the three
 * aggregate functions, and creates the eight-row view t. The session is shared by all tests and
 * stopped after them. Each test runs a GROUP BY g query through byGroup and checks the per-group
 * results. Where values from both partitions are concatenated, either order is accepted.
 */
package org.pentaho.di.engine.spark.impl.functions.sql.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The aggregate functions as group-by registers them, over two partitions, so that partial
 * buffers are merged: partition 0 = a:x c:x d:null d:z, partition 1 = a:null c:y e:w e:null.
 */
@Timeout( 120 )
class UDAggregateFunctionsTest {

  private static SparkSession spark;

  @BeforeAll static void start() {
    spark = SparkSession.builder().master( "local[2]" ).appName( "udaf" )
      .config( "spark.driver.host", "127.0.0.1" ).config( "spark.driver.bindAddress", "127.0.0.1" )
      .config( "spark.ui.enabled", "false" ).config( "spark.sql.shuffle.partitions", "2" ).getOrCreate();
    spark.udf().register( "concatenateStringValues",
      UDAggregateFunctionFactory.newInstance( ConcatStringUDAggregateFunction.class ) );
    spark.udf().register( "firstValue", UDAggregateFunctionFactory.newInstance( FirstUDAggregateFunction.class ) );
    spark.udf().register( "lastValue", UDAggregateFunctionFactory.newInstance( LastValueUDAggregateFunction.class ) );
    List<Row> rows = Arrays.asList(
      RowFactory.create( "a", "x" ), RowFactory.create( "c", "x" ), RowFactory.create( "d", null ),
      RowFactory.create( "d", "z" ),
      RowFactory.create( "a", null ), RowFactory.create( "c", "y" ), RowFactory.create( "e", "w" ),
      RowFactory.create( "e", null ) );
    StructType schema = DataTypes.createStructType( Arrays.asList(
      DataTypes.createStructField( "g", DataTypes.StringType, false ),
      DataTypes.createStructField( "v", DataTypes.StringType, true ) ) );
    // parallelize with two slices splits the eight-row list evenly, putting the first four rows in
    // partition 0 and the last four in partition 1.
    spark.createDataFrame( JavaSparkContext.fromSparkContext( spark.sparkContext() ).parallelize( rows, 2 ), schema )
      .createOrReplaceTempView( "t" );
  }

  @AfterAll static void stop() {
    spark.stop();
  }

  private static Map<String, String> byGroup( String aggregate ) {
    Map<String, String> result = new HashMap<>();
    // Maps each group to its aggregate as a string; a null aggregate is stored as a null value,
    // which get cannot tell apart from a missing group.
    spark.sql( "SELECT g, " + aggregate + " FROM t GROUP BY g" ).collectAsList()
      .forEach( row -> result.put( row.getString( 0 ), row.getString( 1 ) ) );
    return result;
  }

  @Test void concatJoinsValuesOfAllPartitionsWithTheDelimiter() {
    Map<String, String> concat = byGroup( "concatenateStringValues(v, ';')" );
    // a partition without values adds no delimiter
    assertEquals( "x", concat.get( "a" ) );
    String c = concat.get( "c" );
    assertTrue( c.equals( "x;y" ) || c.equals( "y;x" ), c );
    // Group d holds null and then z, both in partition 0; the null adds neither a value nor a
    // delimiter.
    assertEquals( "z", concat.get( "d" ) );
    // no delimiter: ", "
    String c2 = byGroup( "concatenateStringValues(v, '')" ).get( "c" );
    assertTrue( c2.equals( "x, y" ) || c2.equals( "y, x" ), c2 );
  }

  @Test void lastValueKeepsTheLastValueAcrossPartitions() {
    Map<String, String> ignoringNulls = byGroup( "lastValue(v, 'true')" );
    // the empty buffer of partition 1 must not wipe out "x"
    assertEquals( "x", ignoringNulls.get( "a" ) );
    // Group e holds w and then null in partition 1; when nulls are ignored, w stays the last
    // value.
    assertEquals( "w", ignoringNulls.get( "e" ) );
    assertEquals( "z", ignoringNulls.get( "d" ) );
    Map<String, String> withNulls = byGroup( "lastValue(v, 'false')" );
    // When nulls count, the null that follows w in group e is the last value.
    assertNull( withNulls.get( "e" ) );
    assertEquals( "z", withNulls.get( "d" ) );
  }

  @Test void firstValueTakesTheFirstValueOrNull() {
    // Group d starts with a null: ignoring nulls gives z, counting them gives null.
    assertEquals( "z", byGroup( "firstValue(v, 'true')" ).get( "d" ) );
    assertNull( byGroup( "firstValue(v, 'false')" ).get( "d" ) );
    // Group a holds x in partition 0 and null in partition 1; ignoring nulls, the first value is
    // x.
    assertEquals( "x", byGroup( "firstValue(v, 'true')" ).get( "a" ) );
  }
}
