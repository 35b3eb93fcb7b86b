/*
 * Formats each row of a partition as text with a TextFileOutput step, capturing what the step
 * writes in memory instead of in a file, and returns the formatted strings. call sets up the step
 * once per partition. It routes step logging to the two function loggers, tells the step meta not
 * to open a file at init, copies the step's row metadata and maps each configured output field
 * name to its index, then initializes the step. The first row's column names are checked against
 * the configured output fields. All rows are consumed eagerly into a list, so the whole
 * partition's output is held in memory before the iterator is returned.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Ints;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.listeners.LoggingToAccumAdapter;
import org.pentaho.di.engine.spark.impl.logger.FunctionLogger;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.SerializableStepMeta;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.textfileoutput.TextFileField;
import org.pentaho.di.trans.steps.textfileoutput.TextFileOutput;
import org.pentaho.di.trans.steps.textfileoutput.TextFileOutputData;
import org.pentaho.di.trans.steps.textfileoutput.TextFileOutputMeta;

public class FileOutputContentFunction extends ConfigurableFunction<Iterator<Row>, Iterator<String>>
  implements FlatMapFunction<Iterator<Row>, String> {

  private static final Class<?> PKG = FileOutputContentFunction.class;
  private static final String ERROR_PROCESSING = "FileOutputContentFunction.ErrorProcessing";
  private static final String ERROR_COLUMN_VALIDATION = "FileOutputContentFunction.ColumnNameValidation";
  private static final String STEP_META = "FileOutputContentFunction-stepMeta";
  private static final String METRICS_ACCUM = "FileOutputContentFunction-metricsAccumulator";
  private static final String TRANS_LOGGER = "FileOutputContentFunction-transLogger";
  private static final String OPERATION_LOGGER = "FileOutputContentFunction-operationLogger";

  private transient StepMeta stepMeta;
  private transient MetricsAccumulator metricsAccumulator;
  private transient FunctionLogger transLogger;
  private transient FunctionLogger operationLogger;
  /**
   * Not transient, but reset to true at the start of every call so validation runs once per
   * partition.
   */
  private boolean isFirst;

  public FileOutputContentFunction() {
  }

  public FileOutputContentFunction( StepMeta stepMeta, MetricsAccumulator metricsAcc, FunctionLogger transLogger, FunctionLogger operationLogger ) {
    this.stepMeta = stepMeta;
    this.metricsAccumulator = metricsAcc;
    this.transLogger = transLogger;
    this.operationLogger = operationLogger;
  }

  @Override
  public Iterator<String> call( final Iterator<Row> rowIterator ) throws Exception {
    final TextFileOutput step;
    final TextFileOutputData textFileOutputData;
    /**
     * This value marks the first row of the partition
     */
    isFirst = true;
    // The adapter from setLogAccumulators is removed in the finally block, so it is detached even
    // when setup or a row fails.
    LoggingToAccumAdapter logAdapter = Util.setLogAccumulators( stepMeta.getName(), transLogger, operationLogger );
    try {
    step = Util.getTypedStep( this.stepMeta, TextFileOutput.class );
    TextFileOutputMeta textFileOutputMeta = (TextFileOutputMeta) step.getStepMeta().getStepMetaInterface();
    // Without this, init would try to open a file; output instead goes to the in-memory writer
    // assigned for each row.
    textFileOutputMeta.setDoNotOpenNewFileInit( true );
    textFileOutputData = (TextFileOutputData) textFileOutputMeta.getStepData();
    // A clone, so the step works on its own copy of the row metadata.
    textFileOutputData.outputRowMeta = MetaHelper.getRowMeta( stepMeta.getParentTransMeta(), stepMeta.getName() ).clone();
    // Position of each configured output field in the row metadata; for output fields [b, a] over
    // row fields [a, b, c] this gives [1, 0].
    textFileOutputData.fieldnrs = Ints
        .toArray( Arrays.stream( textFileOutputMeta.getOutputFields() )
            .map( TextFileField::getName )
            .map( textFileOutputData.outputRowMeta::indexOfValue )
            .collect( Collectors.toList() ) ); // field positions in row
    // Must run after outputRowMeta and fieldnrs are set, since the step reads them.
    step.init( textFileOutputMeta, textFileOutputData );
    List<String> rows = new ArrayList<>();
    rowIterator.forEachRemaining( row -> {
      // A fresh buffer per row, so each list entry holds only that row's text.
      try ( OutputStream writer = new ByteArrayOutputStream() ) {
        if ( isFirst ) {
          isFirst = false;
          // Only the first row is validated; later rows are written without a column check.
          validateColumnNames( this.stepMeta, row );
        }
        metricsAccumulator.addRowIn();
        // The step writes to whatever writer is in its data object, so it has to be swapped in
        // before writeRow.
        textFileOutputData.writer = writer; // capture the step output in memory
        step.writeRow( textFileOutputData.outputRowMeta, row.getObjects() );
        metricsAccumulator.addRowOut();
        // ByteArrayOutputStream.toString decodes with the platform default charset.
        rows.add( writer.toString() ); // the formatted line written by TextFileOutput
      } catch ( InvalidColumnException ie ) {
        throw new RuntimeException( ie.getMessage() );
      } catch ( Exception e ) {
        operationLogger.error( BaseMessages.getString( PKG, ERROR_PROCESSING, e.getMessage() ) );
        throw new RuntimeException( e );
      }
    } );
    return rows.iterator();
    } finally {
      Util.removeLogAccumulatores( logAdapter );
    }
  }

  /**
   * Checked exception used only to tell a column-name mismatch apart from other write failures.
   */
  class InvalidColumnException extends Exception {
    private static final long serialVersionUID = 3999916281891222715L;

    public InvalidColumnException( String message ) {
      super( message );
    }
  }

  /**
   * Every configured output field must appear among the row's column names; extra row columns are
   * allowed. For fields [id, name] and a row with columns [id, total], it throws naming "name".
   */
  private void validateColumnNames( StepMeta stepMeta, Row row ) throws InvalidColumnException {
    TextFileOutputMeta meta = (TextFileOutputMeta) stepMeta.getStepMetaInterface();
    TextFileField[] fields = meta.getOutputFields();
    List<String> rowFields = row.getColumnNames();

    for ( TextFileField field : fields ) {
      if ( !rowFields.contains( field.getName() ) ) {
        throw new InvalidColumnException( BaseMessages.getString( PKG, ERROR_COLUMN_VALIDATION, field.getName() ) );
      }
    }
  }

  @Override
  public Map<String, Serializable> getConfig() {
    return ImmutableMap.of(
        STEP_META, new SerializableStepMeta( stepMeta ),
        METRICS_ACCUM, metricsAccumulator,
        TRANS_LOGGER, transLogger,
        OPERATION_LOGGER, operationLogger );
  }

  /**
   * Keys other than the four handled here are ignored.
   */
  @Override
  public void setConfig( String key, Serializable value ) {
    switch ( key ) {
      case STEP_META:
        this.stepMeta = ( (SerializableStepMeta) value ).getStepMeta();
        break;
      case METRICS_ACCUM:
        this.metricsAccumulator = (MetricsAccumulator) value;
        break;
      case TRANS_LOGGER:
        this.transLogger = (FunctionLogger) value;
        break;
      case OPERATION_LOGGER:
        this.operationLogger = (FunctionLogger) value;
      default:
        break;
    }
  }
}
