/*
 * Reads Parquet files into an RDD of engine rows for a Parquet input step. apply stores the
 * subscriber's metrics accumulator and sets as output a future that runs loadDefaultAction on the
 * subscriber's driver-action executor, so the read happens only when those actions run.
 * loadDefaultAction resolves the file list and reads all the files as one Spark dataset. It then
 * maps that dataset's schema to the configured input fields and converts each partition to engine
 * rows.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;
import org.pentaho.big.data.kettle.plugins.formats.parquet.input.ParquetInputMetaBase;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.api.TypeMapper;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.functions.FileInputContentFunction;
import org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction;
import org.pentaho.di.engine.spark.impl.typehandling.ParquetSpec;
import org.pentaho.di.engine.spark.impl.typehandling.ParquetTypeMapper;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

import scala.collection.JavaConverters;

public class ParquetInputSparkOperation extends BaseSparkOperation {

  private final TransMeta transMeta;
  private final JavaSparkContext sparkContext;
  private final ParquetInputMetaBase fileMeta;
  /**
   * Set in apply before the read action is queued; until then it is null, so loadDefaultAction
   * needs apply to have run first.
   */
  @VisibleForTesting protected MetricsAccumulator metricsAccumulator;

  public ParquetInputSparkOperation( Operation operation, Transformation transformation,
                                     StepMeta stepMeta, JavaSparkContext sparkContext,
                                     ExecutionContext executionContext ) {
    this( operation, stepMeta, sparkContext );
  }

  /**
   * The public constructor ignores the transformation and execution context and delegates here
   * with only the step metadata and Spark context.
   */
  ParquetInputSparkOperation( Operation operation, StepMeta stepMeta,
                                       JavaSparkContext sparkContext ) {
    super( operation );
    this.transMeta = stepMeta.getParentTransMeta();
    this.fileMeta =  MetaHelper.getTypedStepMeta( stepMeta, ParquetInputMetaBase.class );
    this.sparkContext = sparkContext;
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory(
        ParquetInputSparkOperation::new, FileInputContentFunction::new,
        SparkToKettleRowFunction::new );
  }

  @Override
  public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @Override
  public void apply( SparkOperation.Subscriber subscriber ) {
    this.metricsAccumulator = subscriber.getMetricsAccumulator();
    Supplier<JavaRDD<Row>> readAction = this::loadDefaultAction;
    // supplyAsync uses registerDriverAction as its Executor, so the read is queued as a driver
    // action instead of running on the common pool.
    subscriber.setOutput( CompletableFuture.supplyAsync( readAction, subscriber::registerDriverAction ) );
  }

  @VisibleForTesting protected JavaRDD<Row> loadDefaultAction() {
    SparkSession sparkSession = Util.getSparkSession();
    // File paths come from FileInputResolver, which is given the transformation, the step metadata
    // and the Spark context.
    List<String> files = FileInputResolver.getFiles( transMeta, fileMeta, sparkContext );

    // The Java list is converted to a Scala Seq because this parquet overload takes a Scala
    // sequence; all the files become one dataset whose schema Spark reads from them.
    Dataset<org.apache.spark.sql.Row> dataset = sparkSession.read().parquet( JavaConverters.asScalaIteratorConverter( files.iterator() ).asScala().toSeq() );

    // Pairs the configured input fields with the schema actually read, so conversion follows the
    // files' column types.
    TypeMapper<StructType> typeMapper =
        new ParquetTypeMapper(
            fileMeta.getInputFields(),
            dataset.schema(),
            ParquetSpec.DataType.class );
    // Row-in counting is turned off on the shared accumulator before the row function receives it.
    metricsAccumulator.setCountRowIn( false );
    SparkToKettleRowFunction rowFunction = new SparkToKettleRowFunction(
        transMeta.findStep( getId() ), metricsAccumulator, typeMapper );

    // Conversion runs per partition: the registered function is turned into a flat-map, so each
    // Spark partition yields its rows as engine rows.
    return dataset.toJavaRDD().mapPartitions( rowFunction.asRegisteredFunction( fileMeta.getParentStepMeta()
        .getStepID() ).toFlatMap() );
  }
}
