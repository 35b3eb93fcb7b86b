/*
 * Joins two row RDDs on configured key fields according to a MergeJoinMeta, using Spark pair-RDD
 * joins. apply reads the field layouts of the two info-stream steps and builds the combined output
 * layout as XML. It checks that the key fields exist and picks each input RDD by step name. It
 * then keys every row with ToPairRddFunction and runs the join chosen by the join type. The joined
 * tuples are mapped back to rows by the matching MergeJoinFunctions class. factory registers the
 * constructor and all five function classes.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.Optional;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.functions.MergeJoinFunctions;
import org.pentaho.di.engine.spark.spi.RegisteredFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.di.trans.steps.mergejoin.MergeJoinMeta;

import scala.Tuple2;

public class MergeJoinSparkOperation extends BaseSparkOperation {

  /**
   * Bundle class used to resolve the message keys below through BaseMessages.
   */
  private static final Class<?> PKG = MergeJoinSparkOperation.class;

  private static final String MERGE_JOIN_EXPECTS_2_INPUTS = "MergeJoinSparkOperation.MergeJoinStepExpects2Inputs";
  private static final String CANNOT_GET_ROW_META = "MergeJoinSparkOperation.CannotGetRowMeta";
  private static final String FAILED_TO_SERIALIZE_ROW_META = "MergeJoinSparkOperation.FailedToSerializeRowMeta";
  private static final String FIRST_STEP_RDD_NOT_FOUND = "MergeJoinSparkOperation.FirstStepRDDNotFound";
  private static final String SECOND_STEP_RDD_NOT_FOUND = "MergeJoinSparkOperation.SecondStepRDDNotFound";
  private static final String JOIN_TYPE_NOT_SUPPORTED = "MergeJoinSparkOperation.JoinTypeNotSupported";

  /**
   * Compared against meta.getJoinType() by the String switch, which matches exactly, so "left
   * outer" in lower case falls to the unsupported-type error.
   */
  private static final String INNER = "INNER";
  private static final String LEFT_OUTER = "LEFT OUTER";
  private static final String RIGHT_OUTER = "RIGHT OUTER";
  private static final String FULL_OUTER = "FULL OUTER";

  private final String stepID;
  private JavaSparkContext sparkContext;
  private TransMeta transMeta;
  private MergeJoinMeta meta;

  public MergeJoinSparkOperation( Operation operation,
                                  Transformation transformation,
                                  StepMeta stepMeta,
                                  JavaSparkContext ctx,
                                  ExecutionContext exCtx ) {
    // Only the operation goes to the superclass; this class keeps the Spark context, TransMeta,
    // step id and typed meta itself.
    super( operation );
    this.sparkContext = ctx;
    this.transMeta = MetaHelper.getTransMeta( transformation );
    this.stepID = stepMeta.getStepID();
    this.meta = MetaHelper
            .getTypedStepMeta( stepMeta, MergeJoinMeta.class );
  }

  @Override public void apply( SparkOperation.Subscriber sub ) {
    // apply needs exactly two inputs; any other count throws IllegalArgumentException with the
    // localized message.
    Preconditions.checkArgument( sub.getInputs().size() == 2,
            BaseMessages.getString( PKG, MERGE_JOIN_EXPECTS_2_INPUTS ) );
    // The first info stream is the left side of the join and the second is the right, for field
    // layout, key fields and input lookup alike.
    List<StreamInterface> streams = meta.getStepIOMeta().getInfoStreams();
    MetricsAccumulator metricsAccumulator = sub.getMetricsAccumulator();

    RowMetaInterface rowMeta1;
    RowMetaInterface rowMeta2;
    try {

      // these variables will be needed by the subscript functions which
      // run inside spark so they can construct meaningful Kettle rows
      // from the data they pull off each side of the join

      rowMeta1 = transMeta.getStepFields( streams.get( 0 ).getStepname() );
      rowMeta2 = transMeta.getStepFields( streams.get( 1 ).getStepname() );

    } catch ( KettleStepException kse ) {
      // A failed field lookup for either side ends apply with an unchecked exception.
      throw new RuntimeException( BaseMessages.getString( PKG, CANNOT_GET_ROW_META ) );
    }

    // Both field counts go to every join-output function along with the combined layout.
    int row1Size = rowMeta1.size();
    int row2Size = rowMeta2.size();

    // this constructs the row meta that is the union of the two sides of the join
    RowMetaInterface resultRowMeta = rowMeta1.clone();
    // Appends the second side's fields after the first side's on the clone, so rowMeta1 is left as
    // it is. For example, 3 fields plus 2 gives 5 fields, with the first side's fields at
    // positions 0 to 2.
    resultRowMeta.addRowMeta( rowMeta2 );

    String resultRowMetaXML;
    try {

      // the join functions receive the built row meta as XML
      resultRowMetaXML = resultRowMeta.getMetaXML();

    } catch ( IOException e ) {
      throw new RuntimeException( BaseMessages.getString( PKG, FAILED_TO_SERIALIZE_ROW_META ) );
    }

    // Every key name must be among that side's field names, by exact match. A missing name throws
    // IllegalArgumentException without a message, and an empty key list passes.
    Preconditions.checkArgument( keyFieldsExist( rowMeta1.getFieldNames(), meta.getKeyFields1() ) );
    Preconditions.checkArgument( keyFieldsExist( rowMeta2.getFieldNames(), meta.getKeyFields2() ) );

    // find each input RDD by the step name of the matching info stream
    JavaRDD<Row> input1 = sub.getInputs().entrySet().stream()
            .filter( e -> e.getKey().getId().equals( streams.get( 0 ).getStepname() ) ).map( Map.Entry::getValue )
            .findFirst().orElseThrow(
                    () -> new RuntimeException( BaseMessages.getString( PKG, FIRST_STEP_RDD_NOT_FOUND ) ) );

    // Picks the first input whose operation id equals the info stream's step name. If there is no
    // match, it throws with the side-specific message.
    JavaRDD<Row> input2 = sub.getInputs().entrySet().stream()
            .filter( e -> e.getKey().getId().equals( streams.get( 1 ).getStepname() ) ).map( Map.Entry::getValue )
            .findFirst().orElseThrow(
                    () -> new RuntimeException( BaseMessages.getString( PKG, SECOND_STEP_RDD_NOT_FOUND ) ) );

    // need to convert both input RDDs to PairRDDs where the key is the computed join key
    // so we can join them using Spark's join functionality

    JavaPairRDD<List<Object>, Row> pair1 = input1.mapToPair( getRegisteredFunc( rowMeta1.getFieldNames(),
            meta.getKeyFields1(), metricsAccumulator ).toPair() );

    // Both sides are keyed by the List built by ToPairRddFunction from that side's key fields.
    // Spark matches keys by List equality, which compares element by element in key order.
    JavaPairRDD<List<Object>, Row> pair2 = input2.mapToPair( getRegisteredFunc( rowMeta2.getFieldNames(),
            meta.getKeyFields2(), metricsAccumulator ).toPair() );

    JavaRDD<Row> result;

    // now join the Pair RDDs together and convert result into
    // Spark RDD of Kettle rows to be delivered to the output
    switch ( meta.getJoinType() ) {
      // Keeps only keys present on both sides. A key with 2 rows on the left and 3 on the right
      // yields 6 joined tuples.
      case INNER:

        JavaPairRDD<List<Object>, Tuple2<Row, Row>> joined =
                pair1.join( pair2 );

        result = joined.map( new MergeJoinFunctions.InnerJoinToRddFunction( resultRowMetaXML, row1Size, row2Size,
                metricsAccumulator ).asRegisteredFunction( stepID ) );

        break;

      // Every left row is kept, and the right side is an empty Optional when no right row shares
      // its key.
      case LEFT_OUTER:

        JavaPairRDD<List<Object>, Tuple2<Row, Optional<Row>>> joined2 =
                pair1.leftOuterJoin( pair2 );

        result = joined2.map( new MergeJoinFunctions.LeftOuterJoinToRddFunction( resultRowMetaXML, row1Size, row2Size,
                metricsAccumulator ).asRegisteredFunction( stepID ) );

        break;

      // Every right row is kept, and the left side is an empty Optional when it has no match.
      case RIGHT_OUTER:

        JavaPairRDD<List<Object>, Tuple2<Optional<Row>, Row>> joined3 =
                pair1.rightOuterJoin( pair2 );

        result = joined3.map( new MergeJoinFunctions.RightOuterJoinToRddFunction( resultRowMetaXML, row1Size, row2Size,
                metricsAccumulator ).asRegisteredFunction( stepID ) );
        break;

      case FULL_OUTER:
        // Rows from either side are kept, so each tuple may hold one empty Optional.
        JavaPairRDD<List<Object>, Tuple2<Optional<Row>, Optional<Row>>> joined4 =
                pair1.fullOuterJoin( pair2 );

        result = joined4.map( new MergeJoinFunctions.FullOuterJoinToRddFunction( resultRowMetaXML, row1Size, row2Size,
                metricsAccumulator ).asRegisteredFunction( stepID ) );
        break;

      default:
        // Any other join type text ends apply with an error that includes the value.
        throw new RuntimeException(
                BaseMessages.getString( PKG, JOIN_TYPE_NOT_SUPPORTED, meta.getJoinType() ) );
    }

    // The subscriber receives the joined RDD; nothing runs until Spark evaluates it.
    sub.setOutput( result );
  }

  private RegisteredFunction<Row, Tuple2<List<Object>, Row>> getRegisteredFunc(
          String[] fieldNames,
          String[] keys,
          MetricsAccumulator metricsAccumulator ) {
    // The keying function is registered under the meta's parent step id, while the join-output
    // functions use the stepID field.
    return new RegisteredFunction<>(
            meta.getParentStepMeta().getStepID(),
            new MergeJoinFunctions.ToPairRddFunction( fieldNames, keys, metricsAccumulator ) );
  }

  private boolean keyFieldsExist( String[] fieldNames, String[] keyFields ) {
    // Duplicate key names are allowed, and an empty key array always returns true.
    return Arrays.asList( fieldNames ).containsAll( Arrays.asList( keyFields ) );
  }

  @Override public java.util.Optional<Operation> getLogicalOperation() {
    return java.util.Optional.of( operation );
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory(
            MergeJoinSparkOperation::new,
            MergeJoinFunctions.FullOuterJoinToRddFunction::new,
            MergeJoinFunctions.InnerJoinToRddFunction::new,
            MergeJoinFunctions.LeftOuterJoinToRddFunction::new,
            MergeJoinFunctions.RightOuterJoinToRddFunction::new,
            MergeJoinFunctions.ToPairRddFunction::new
    );
  }

}
