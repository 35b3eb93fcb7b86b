/*
 * Building blocks for a key-based join of two row sets on Spark. ToPairRddFunction turns each row
 * into a (key values, row) pair, and after two such pair sets are joined, one of the four ToRdd
 * functions flattens each (key, (left, right)) result into one output row. The output holds the
 * left values at positions 0 to row1Size-1 and the right values from row1Size on. In outer joins
 * an absent side becomes an all-null block of its size, so positions stay aligned. Rows are
 * counted in when paired and out when joined; state moves through getConfig and setConfig, with
 * row metadata carried as XML.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.spark.api.java.Optional;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.spi.KettleRow;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import scala.Tuple2;

/**
 * Helper functions to multiple extended functions used to work with RDD to perform
 * Merge Join operations.
 */
public class MergeJoinFunctions {

  /**
   * Key positions are computed once in the constructor, so call does only array lookups.
   */
  public static class ToPairRddFunction extends ConfigurableFunction<Row, Tuple2<List<Object>, Row>>
          implements PairFunction<Row, List<Object>, Row>, Serializable {

    private int[] keyIndexes;
    private MetricsAccumulator metricsAccumulator;
    private String ACCUM_KEY = "ACCUMULATOR";

    public ToPairRddFunction( String[] fields, String[] keyFields, MetricsAccumulator metricsAccumulator ) {
      // Maps each key field name to its position in fields. Example: fields [a, b, c] and
      // keyFields [c, a] give keyIndexes [2, 0].
      this.keyIndexes = Stream.of( keyFields ).mapToInt( key -> Arrays.asList( fields ).indexOf( key ) ).toArray();
      this.metricsAccumulator = metricsAccumulator;
    }

    public ToPairRddFunction() {

    }

    @Override
    public Tuple2<List<Object>, Row> call( Row row ) throws Exception {
      metricsAccumulator.addRowIn();
      // Keys follow keyFields order, and List equality compares element by element, so both sides
      // must be paired with key fields in matching order. With keyIndexes [2, 0], row [1, 2, 3]
      // yields key [3, 1].
      List<Object> keys = IntStream.of( keyIndexes )
              .mapToObj( i -> row.getObjects()[ i ] )
              .collect( Collectors.toList() );
      return new Tuple2<>( keys, row );
    }

    @Override
    public Map<String, Serializable> getConfig() {
      // int[] is Serializable, so the key positions travel as they are; ImmutableMap.of rejects a
      // null keyIndexes or accumulator.
      return ImmutableMap.of( ToPairRddFunction.class.getName(), keyIndexes, ACCUM_KEY, metricsAccumulator );
    }

    @Override
    public void setConfig( String key, Serializable value ) {
      if ( Objects.equals( key, ToPairRddFunction.class.getName() ) ) {
        this.keyIndexes = (int[]) value;
      } else if ( Objects.equals( key, ACCUM_KEY ) ) {
        this.metricsAccumulator = (MetricsAccumulator) value;
      }
    }
  }

  /*
    For deserialize purpose, all the function will be tied to that base class in order
    to share the serialize/deserialize logic
   */
  public static abstract class BaseToRddFunction<T, R> extends ConfigurableFunction<T, R> {
    /**
     * Transient because it travels as XML through getConfig; after Java deserialization it is null
     * until setConfig receives the XML key.
     */
    private transient RowMetaInterface rowMeta;
    /**
     * Number of values in the left row, and also the index where the right-side values start in
     * the output.
     */
    protected int row1Size;
    /**
     * Number of values in the right row; it sizes the null block used when the right side is
     * absent.
     */
    protected int row2Size;
    protected transient MetricsAccumulator metricsAccumulator;

    private static final String XML_KEY = "RowMetaInterface-xml";
    private static final String ROW1_SIZE_KEY = "RowMetaInterface-row1Size";
    private static final String ROW2_SIZE_KEY = "RowMetaInterface-row2Size";
    private static final String METRIC_ACCUMULATOR = "RowMetaInterface-metricsAccumulator";


    public BaseToRddFunction( String rowMetaXML, int row1Size, int row2Size, MetricsAccumulator metricsAccumulator ) {
      this.rowMeta = deserializeRowMeta( rowMetaXML );
      this.row1Size = row1Size;
      this.row2Size = row2Size;
      this.metricsAccumulator = metricsAccumulator;
    }

    public BaseToRddFunction() {
    }

    protected RowMetaInterface getRowMeta() {
      return rowMeta;
    }

    @Override
    public Map<String, Serializable> getConfig() {
      try {
        // A null rowMeta fails on getMetaXML, and a null accumulator fails in ImmutableMap.of;
        // both fail with NullPointerException.
        return ImmutableMap.<String, Serializable>of(
                XML_KEY, this.rowMeta.getMetaXML(),
                ROW1_SIZE_KEY, row1Size,
                ROW2_SIZE_KEY, row2Size,
                METRIC_ACCUMULATOR, metricsAccumulator );
      } catch ( IOException e ) {
        // The IOException from getMetaXML is rethrown unchecked because this method declares no
        // checked exceptions.
        throw new RuntimeException( e );
      }
    }

    @Override
    public void setConfig( String key, Serializable value ) {
      // A switch on a null key throws NullPointerException, and unknown keys are ignored. The int
      // casts unbox the Integer values stored by getConfig.
      switch ( key ) {
        case XML_KEY:
          this.rowMeta = deserializeRowMeta( (String) value );
          break;
        case ROW1_SIZE_KEY:
          this.row1Size = (int) value;
          break;
        case ROW2_SIZE_KEY:
            this.row2Size = (int) value;
            break;
        case METRIC_ACCUMULATOR:
            this.metricsAccumulator = (MetricsAccumulator) value;
            break;
      }

    }

    /**
     * Expects XML as produced by getMetaXML, with a row-meta element under the document; a parse
     * failure becomes an unchecked exception.
     */
    private RowMetaInterface deserializeRowMeta( String value ) {
      try {
        Document doc = XMLHandler.loadXMLString( value );
        Node rowMetaNode = XMLHandler.getSubNode( doc, "row-meta" );
        return new RowMeta( rowMetaNode );
      } catch ( KettleException ke ) {
        throw new RuntimeException( ke );
      }
    }
  }

  public static class InnerJoinToRddFunction extends BaseToRddFunction<Tuple2<List<Object>, Tuple2<Row, Row>>, Row>
          implements Function<Tuple2<List<Object>, Tuple2<Row, Row>>, Row> {


    public InnerJoinToRddFunction( String rowMetaXML, int row1Size, int row2Size, MetricsAccumulator metricsAccumulator ) {
      super( rowMetaXML, row1Size, row2Size, metricsAccumulator );
    }

    public InnerJoinToRddFunction() {
    }

    @Override
    public Row call( Tuple2<List<Object>, Tuple2<Row, Row>> tuple ) throws Exception {
      // Copies the left values into an array as wide as the output metadata, leaving trailing
      // slots null. Example: left [a, b] with output size 5 gives [a, b, null, null, null].
      Object[] outputRowData = RowDataUtil.createResizedCopy( tuple._2._1.getObjects(), getRowMeta().size() );
      // Writes the right values starting at row1Size; with row1Size 2 and right [x, y, z] the
      // result is [a, b, x, y, z].
      Object[] values = RowDataUtil.addRowData( outputRowData, row1Size, tuple._2._2.getObjects() );
      // Only output is counted here; ToPairRddFunction counted the rows in.
      metricsAccumulator.addRowOut();
      return new KettleRow( getRowMeta(), values );
    }
  }

  public static class LeftOuterJoinToRddFunction extends BaseToRddFunction<Tuple2<List<Object>, Tuple2<Row, Optional<Row>>>, Row>
          implements Function<Tuple2<List<Object>, Tuple2<Row, Optional<Row>>>, Row> {


    public LeftOuterJoinToRddFunction( String rowMetaXML, int row1Size, int row2Size,
                                       MetricsAccumulator metricsAccumulator ) {
      super( rowMetaXML, row1Size, row2Size, metricsAccumulator );
    }

    public LeftOuterJoinToRddFunction() {
    }

    @Override
    public Row call( Tuple2<List<Object>, Tuple2<Row, Optional<Row>>> tuple ) throws Exception {
      Object[] outputRowData = RowDataUtil.createResizedCopy( tuple._2._1.getObjects(), getRowMeta().size() );
      // A missing right match becomes row2Size nulls, so left [a, b] with row2Size 3 yields [a, b,
      // null, null, null].
      Object[] values = RowDataUtil.addRowData( outputRowData, row1Size, tuple._2._2.isPresent() ? tuple._2._2.get().getObjects() :
        new Object[ row2Size ] );
      metricsAccumulator.addRowOut();
      return new KettleRow( getRowMeta(), values );
    }
  }

  public static class RightOuterJoinToRddFunction extends BaseToRddFunction<Tuple2<List<Object>, Tuple2<Optional<Row>, Row>>, Row>
          implements Function<Tuple2<List<Object>, Tuple2<Optional<Row>, Row>>, Row> {


    public RightOuterJoinToRddFunction( String rowMetaXML, int row1Size, int row2Size, MetricsAccumulator metricsAccumulator ) {
      super( rowMetaXML, row1Size, row2Size, metricsAccumulator );
    }

    public RightOuterJoinToRddFunction() {
    }

    @Override
    public Row call( Tuple2<List<Object>, Tuple2<Optional<Row>, Row>> tuple ) throws Exception {
      // A missing left match becomes row1Size nulls, which keeps the right values at their usual
      // offset: right [x, y, z] with row1Size 2 gives [null, null, x, y, z].
      Object[] outputRowData = RowDataUtil.createResizedCopy( tuple._2._1.isPresent() ? tuple._2._1.get().getObjects() :
        new Object[ row1Size ], getRowMeta().size() );
      Object[] values = RowDataUtil.addRowData( outputRowData, row1Size, tuple._2._2.getObjects() );
      metricsAccumulator.addRowOut();
      return new KettleRow( getRowMeta(), values );
    }
  }

  public static class FullOuterJoinToRddFunction extends BaseToRddFunction<Tuple2<List<Object>,
          Tuple2<Optional<Row>, Optional<Row>>>, Row>
          implements Function<Tuple2<List<Object>, Tuple2<Optional<Row>, Optional<Row>>>, Row> {


    public FullOuterJoinToRddFunction( String rowMetaXML, int row1Size, int row2Size, MetricsAccumulator metricsAccumulator ) {
      super( rowMetaXML, row1Size, row2Size, metricsAccumulator );
    }

    public FullOuterJoinToRddFunction() {
    }

    @Override
    public Row call( Tuple2<List<Object>, Tuple2<Optional<Row>, Optional<Row>>> tuple ) throws Exception {
      // Either side may be absent, and each absent side is filled with nulls of its own size, as
      // in the left and right outer functions.
      Object[] outputRowData = RowDataUtil.createResizedCopy( tuple._2._1.isPresent() ? tuple._2._1.get().getObjects() :
        new Object[ row1Size ], getRowMeta().size() );
      Object[] values = RowDataUtil.addRowData( outputRowData, row1Size, tuple._2._2.isPresent() ? tuple._2._2.get().getObjects() :
        new Object[ row2Size ] );
      metricsAccumulator.addRowOut();
      return new KettleRow( getRowMeta(), values );
    }
  }
}
