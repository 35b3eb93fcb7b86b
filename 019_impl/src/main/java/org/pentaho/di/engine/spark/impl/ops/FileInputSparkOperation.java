/*
 * Reads a text-file input step into a Spark RDD of rows. apply stores the subscriber's metrics
 * accumulator and sets, as the output, an asynchronous read run on the subscriber's driver-action
 * executor. The read takes file names either from a field of an upstream step or from
 * FileInputResolver, where the result is computed once and cached. It then uses Spark's CSV reader
 * for the CSV file type and plain text lines for any other type, and maps each partition through a
 * registered row function. Any failure during the read is sent as an error event and leaves a null
 * output.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.events.OperationErrorEvent;
import org.pentaho.di.engine.spark.impl.functions.FileInputContentFunction;
import org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.StructTypeMapper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.fileinput.text.TextFileInputMeta;

public class FileInputSparkOperation extends BaseSparkOperation {
  private static final long serialVersionUID = 6935963394687169493L;
  private static final Class<?> PKG = FileInputSparkOperation.class;

  private static final String NO_SEPARATOR_DEFINED = "FileInputSparkOperation.NoSeparatorDefined";

  private static final String FAIL_FAST_MODE = "FAILFAST";
  private static final String DROP_MALFORMED_MODE = "DROPMALFORMED";
  private static final String COMMA = ",";
  private static final String CSV = "CSV";
  private static final String CSV_FORMAT = "org.apache.spark.csv";

  private static final String DELIMITER = "delimiter";
  private static final String HEADER = "header";
  private static final String QUOTE = "quote";
  private static final String ESCAPE = "escape";
  private static final String CHARSET = "charset";
  private static final String MODE = "mode";
  private final TransMeta transMeta;
  private final JavaSparkContext sparkContext;
  private final TextFileInputMeta fileMeta;
  private MetricsAccumulator metricsAccumulator;

  /**
   * Resolves the configured files on first use only, and later reads reuse the same array.
   */
  private final Supplier<String[]> fileListSupplier = Suppliers.memoize( this::getFileInputList );

  /**
   * The transformation and execution context are not used; construction relies on the step meta
   * alone.
   */
  public FileInputSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                  JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    this( operation, stepMeta, sparkContext );
  }

  FileInputSparkOperation( Operation operation, StepMeta stepMeta, JavaSparkContext sparkContext ) {
    super( operation );
    this.transMeta = stepMeta.getParentTransMeta();
    this.fileMeta = MetaHelper.getTypedStepMeta( stepMeta, TextFileInputMeta.class );
    this.sparkContext = sparkContext;
  }

  private String[] getFileInputList() {
    List<String> files = FileInputResolver.getFiles( transMeta, fileMeta, sparkContext );
    return files.toArray( new String[ files.size() ] );
  }

  /**
   * Pairs this operation's constructor with the two partition functions that its load paths apply.
   */
  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( FileInputSparkOperation::new,
      FileInputContentFunction::new,
      SparkToKettleRowFunction::new );
  }

  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @Override public void apply( SparkOperation.Subscriber subscriber ) {
    metricsAccumulator = subscriber.getMetricsAccumulator();
    // metricsAccumulator is assigned before the read is scheduled, because both load paths pass it
    // to their row functions.
    java.util.function.Supplier<JavaRDD<Row>> readAction = () -> loadDefaultAction( subscriber );
    subscriber.setOutput( CompletableFuture.supplyAsync( readAction, subscriber::registerDriverAction ) );
  }

  private JavaRDD<Row> loadDefaultActionCsv( String[] files ) throws RuntimeException {
    // Checks the raw separator before variable substitution, so a variable that resolves to an
    // empty string is not rejected here.
    if ( fileMeta.content.separator == null || fileMeta.content.separator.isEmpty() ) {
      throw new RuntimeException(
        BaseMessages.getString( PKG, NO_SEPARATOR_DEFINED ) );
    }

    SparkSession sparkSession = Util.getSparkSession();
    Dataset<org.apache.spark.sql.Row> dataset = sparkSession.read()
      .format( CSV_FORMAT )
      .option( DELIMITER, environmentSubstitute( fileMeta.content.separator ) )
      .option( HEADER, fileMeta.content.header )
      .option( QUOTE, environmentSubstitute( fileMeta.content.enclosure ) )
      .option( ESCAPE, environmentSubstitute( fileMeta.content.escapeCharacter ) )
      .option( CHARSET, fileMeta.content.encoding == null
        ? Charset.defaultCharset().name()
        : fileMeta.content.encoding )
      .option( MODE, fileMeta.errorHandling.errorIgnored ? DROP_MALFORMED_MODE : FAIL_FAST_MODE )
      .schema( new StructTypeMapper( MetaHelper.getRowMeta( transMeta, getId() ) ).schemaForRead() )
      .csv( files );

    // CSV is special case. We get metrics from default impl.
    metricsAccumulator.setCountRowIn( false );
    // Each partition of Spark SQL rows is converted to engine rows by the registered function for
    // this step's type.
    return dataset.toJavaRDD()
      .mapPartitions( new SparkToKettleRowFunction( transMeta.findStep( getId() ), metricsAccumulator )
        .asRegisteredFunction( fileMeta.getParentStepMeta().getStepID() ).toFlatMap() );
  }

  private JavaRDD<Row> loadDefaultActionFixedWidth( String[] files ) {
    // textFile takes a comma-separated list of paths, so every file is read into one RDD with one
    // string per line for FileInputContentFunction.
    JavaRDD<String> fileRdd = sparkContext.textFile( String.join( COMMA, files ) );
    return fileRdd.mapPartitions( new FileInputContentFunction( transMeta.findStep( getId() ), metricsAccumulator )
      .asRegisteredFunction( fileMeta.getParentStepMeta().getStepID() ).toFlatMap() );
  }

  private JavaRDD<Row> loadDefaultAction( SparkOperation.Subscriber subscriber ) {
    try {
      final String[] files;
      // When filenames come from another step, they are read from that step's rows on every run
      // and are never cached like the configured list.
      if ( fileMeta.isAcceptingFilenames() ) {
        files = acceptedFilenames( subscriber );
      } else {
        files = fileListSupplier.get();
      }

      if ( CSV.equals( fileMeta.content.fileType ) ) {
        return loadDefaultActionCsv( files );
      } else {
        return loadDefaultActionFixedWidth( files );
      }
    } catch ( Exception e ) {
      OperationErrorEvent.sendEvent( sparkContext, getUUID(), e );
      return null;
    }
  }

  private String[] acceptedFilenames( SparkOperation.Subscriber subscriber ) {
    RowMetaInterface rowMeta = MetaHelper.getRowMeta( transMeta,
      fileMeta.getAcceptingStepName() );
    int index = rowMeta.indexOfValue( fileMeta.getAcceptingField() );
    // Finds the upstream input whose id equals the accepting step name. If there is none, get()
    // throws, and the caught exception becomes an error event.
    SparkOperation operation = subscriber.getInputs().keySet().stream()
      .filter( op -> op.getId().equals( fileMeta.getAcceptingStepName() ) )
      .findFirst()
      .get();
    // collect brings every upstream row to the driver, so the filename source must fit in driver
    // memory.
    List<Row> rows = subscriber.getInputs().get( operation ).collect();
    List<String> results = new ArrayList<>();
    for ( Row row : rows ) {
      // Each row contributes its accepting field's value as trimmed text, so a row with a null in
      // that field ends the read with an error.
      results.add( row.getObjects()[ index ].toString().trim() );
    }
    // The array is sized by the row count, which equals the number of names because each row adds
    // exactly one.
    return results.toArray( new String[ rows.size() ] );
  }

  private String environmentSubstitute( String s ) {
    return transMeta.environmentSubstitute( s );
  }
}
