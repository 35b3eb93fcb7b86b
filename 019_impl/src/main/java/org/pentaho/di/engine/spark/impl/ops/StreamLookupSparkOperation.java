/*
 * Looks up data-stream rows against a second info stream. The lookup rows are collected to the
 * driver, broadcast to the executors, and StreamLookupFunction is applied to each partition of the
 * data stream. The constructor resolves the info step's name from the first info stream of
 * StreamLookupMeta and throws if none is set. apply splits the inputs by comparing each input
 * operation's id with that name. No output is set when no input matches it.
 */
package org.pentaho.di.engine.spark.impl.ops;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.functions.StreamLookupFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.steps.streamlookup.StreamLookupMeta;

public class StreamLookupSparkOperation extends BaseSparkOperation {
  private static final Class<?> PKG = StreamLookupSparkOperation.class;
  /**
   * This is a message key resolved through BaseMessages against PKG, not the text that is shown.
   */
  private static final String NO_LKP_STEP_SPECIFIED = "StreamLookupSparkOperation.NoLookupStepSpecified";
  private final JavaSparkContext sparkContext;
  private final String infoStreamName;
  private final StepMeta stepMeta;

  public StreamLookupSparkOperation( Operation operation, Transformation transformation,
                                   StepMeta stepMeta, JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation );
    this.sparkContext = sparkContext;
    this.stepMeta = stepMeta;
    StepMetaInterface streamLookupMeta =
      MetaHelper.getTypedStepMeta( stepMeta, StreamLookupMeta.class );
    // Both a missing first info stream and one without a step are rejected at construction time,
    // before any Spark work.
    if ( streamLookupMeta.getStepIOMeta().getInfoStreams().get( 0 ) == null ||
      streamLookupMeta.getStepIOMeta().getInfoStreams().get( 0 ).getStepMeta() == null ) {
      throw new RuntimeException( BaseMessages.getString( PKG, NO_LKP_STEP_SPECIFIED ) );
    } else {
      // This step name is later matched against input operation ids, so the info input is found
      // only when its operation id equals the step name.
      infoStreamName = streamLookupMeta.getStepIOMeta().getInfoStreams().get( 0 ).getStepMeta().getName();
    }

  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( StreamLookupSparkOperation::new, StreamLookupFunction::new );
  }

  @Override
  public void apply( Subscriber subscriber ) {

    Map<SparkOperation, JavaRDD<Row>> inputs = subscriber.getInputs();
    // The info input is the first input operation whose id equals the info step name.
    SparkOperation infoStreamOp =
      inputs.keySet().stream().filter( sparkOp -> infoStreamName.equals( sparkOp.getId() ) ).findFirst().orElse( null );
    // The data input is the first input whose id differs. If several inputs differ, only the one
    // the key-set stream yields first is used.
    SparkOperation dataStreamOp =
      inputs.keySet().stream().filter( sparkOp -> !infoStreamName.equals( sparkOp.getId() ) ).findFirst()
        .orElse( null );
    // A null name is passed on to the lookup function when only the info stream is connected.
    String dataStreamName = dataStreamOp != null ? dataStreamOp.getId() : null;
    // With no info input, setOutput is never called, so this operation produces no output.
    if ( infoStreamOp != null ) {
      Broadcast<List<Row>> b_infoStream = broadcastInfoStream( inputs.get( infoStreamOp ) );
      // When only the info stream arrives, the lookup runs over an empty RDD and yields no rows.
      JavaRDD<Row> data = dataStreamOp != null ? inputs.get( dataStreamOp ) : sparkContext.emptyRDD();

      subscriber.setOutput( data
        .mapPartitions( new StreamLookupFunction( stepMeta, b_infoStream, dataStreamName, subscriber.getMetricsAccumulator() )
          .asRegisteredFunction( stepMeta.getStepID() )
          .toFlatMap() ) );

    }
  }

  @Override
  public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }


  /**
   * All lookup rows are held in driver memory and then shipped to the executors as one broadcast
   * value, so the info stream's size is bounded by driver memory.
   */
  private Broadcast<List<Row>> broadcastInfoStream( JavaRDD<Row> infoStreamRDD ) {
    // collect is a Spark action, so the info stream's upstream work runs here, when apply is
    // called.
    List<Row> lookupData = infoStreamRDD.collect();
    return sparkContext.broadcast( lookupData );
  }
}
