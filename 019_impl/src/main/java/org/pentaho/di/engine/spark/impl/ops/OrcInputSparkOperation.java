/*
 * Reads an ORC source through Spark SQL and delivers it as engine rows. apply stores the
 * subscriber's metrics accumulator, then gives the subscriber a future whose read runs through the
 * subscriber's driver-action registration rather than inside apply. That read resolves variables
 * in the file name and loads a Dataset. It maps each partition with SparkToKettleRowFunction,
 * using an OrcTypeMapper built from the configured input fields and the file's schema.
 */
package org.pentaho.di.engine.spark.impl.ops;

import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.pentaho.big.data.kettle.plugins.formats.orc.input.OrcInputMetaBase;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.functions.FileInputContentFunction;
import org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction;
import org.pentaho.di.engine.spark.impl.typehandling.OrcSpec;
import org.pentaho.di.engine.spark.impl.typehandling.OrcTypeMapper;
import org.pentaho.di.engine.spark.spi.RegisteredFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

public class OrcInputSparkOperation extends BaseSparkOperation {
  private static final long serialVersionUID = -7371722688423186458L;
  private final TransMeta transMeta;
  private final OrcInputMetaBase fileMeta;
  /**
   * Set by apply before the read is supplied; the read then uses it for the row function.
   */
  private MetricsAccumulator metricsAccumulator;

  public OrcInputSparkOperation( Operation operation, Transformation parentTransformation, StepMeta stepMeta,
                                 JavaSparkContext ctx, ExecutionContext execContext ) {
    // The transformation and execution context are not used; the step's parent TransMeta supplies
    // what this class needs.
    this( operation, stepMeta, ctx );
  }

  protected OrcInputSparkOperation( Operation operation, StepMeta stepMeta, JavaSparkContext ctx ) {
    super( operation );
    // Used for variable substitution on the file name and for finding this operation's step.
    this.transMeta = stepMeta.getParentTransMeta();
    this.fileMeta = MetaHelper.getTypedStepMeta( stepMeta, OrcInputMetaBase.class );
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory(
            OrcInputSparkOperation::new,
            FileInputContentFunction::new,
            SparkToKettleRowFunction::new
    );
  }

  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @Override public void apply( SparkOperation.Subscriber sub ) {
    metricsAccumulator = sub.getMetricsAccumulator();
    Supplier<JavaRDD<Row>> readAction = this::loadDefaultAction;
    // sub::registerDriverAction serves as the Executor, so the read's Runnable is handed to
    // registerDriverAction, which decides when it runs.
    sub.setOutput( CompletableFuture.supplyAsync( readAction, sub::registerDriverAction ) );
  }

  private JavaRDD<Row> loadDefaultAction() {
    SparkSession.builder().enableHiveSupport();
    SparkSession sparkSession = Util.getSparkSession();

    // Variables are resolved before reading, so "${DIR}/data.orc" with DIR set to /tmp reads
    // "/tmp/data.orc".
    String filename = transMeta.environmentSubstitute( fileMeta.getFilename() );
    Dataset<org.apache.spark.sql.Row> rowDataset = sparkSession.read().orc( filename );

    // Set on the accumulator before the row function that receives it is built.
    metricsAccumulator.setCountRowIn( false );
    // The step is found by this operation's id, and the type mapper pairs the configured input
    // fields with the schema Spark read from the file.
    SparkToKettleRowFunction rowFunction =
      new SparkToKettleRowFunction(
        transMeta.findStep( getId() ),
        metricsAccumulator,
        new OrcTypeMapper( fileMeta.getInputFields(), rowDataset.schema() , OrcSpec.DataType.class )
      );
    RegisteredFunction<Iterator<org.apache.spark.sql.Row>, Iterator<Row>> registeredFunction =
      rowFunction.asRegisteredFunction( fileMeta.getParentStepMeta().getStepID() );

    // Each partition's iterator of Spark SQL rows is flat-mapped to engine rows by the function
    // registered under the parent step id.
    return rowDataset.toJavaRDD().mapPartitions( registeredFunction.toFlatMap() );
  }
}
