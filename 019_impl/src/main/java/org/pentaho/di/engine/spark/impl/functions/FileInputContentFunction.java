/*
 * Parses each line of text in a Spark partition into a row, using the text-file-input step's field
 * list and its separator, enclosure and escape settings. call resolves the step's
 * TextFileInputMeta and output row metadata once per partition. It then returns a lazy iterator
 * that converts a line only when next is called. A line that fails conversion is logged and
 * becomes an all-null row, so one bad line does not end the partition. The transient step metadata
 * and metrics accumulator are carried through getConfig and setConfig.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.spi.KettleRow;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.SerializableStepMeta;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.file.BaseFileInputAdditionalField;
import org.pentaho.di.trans.steps.fileinput.text.TextFileInputMeta;
import org.pentaho.di.trans.steps.fileinput.text.TextFileInputUtils;
import org.pentaho.di.trans.steps.fileinput.text.TextFileLine;

public class FileInputContentFunction extends ConfigurableFunction<Iterator<String>, Iterator<Row>>
  implements FlatMapFunction<Iterator<String>, Row> {
  private static final Class<?> PKG = FileInputContentFunction.class;
  /**
   * Message key for the error logged with the text of a line that could not be converted.
   */
  private static final String FAILED_CONVERSION = "FileInputContentFunction.FailedConversion";
  private static final String STEP_META = "FileInputContentFunction-stepMeta";
  private static final String METRICS_ACCUM = "FileInputContentFunction-metricsAccumulator";

  private transient StepMeta stepMeta;

  private transient MetricsAccumulator metricsAccumulator;

  /**
   * Both config keys must be restored through setConfig before call, since both fields are
   * transient.
   */
  public FileInputContentFunction() {
  }

  public FileInputContentFunction( StepMeta step, MetricsAccumulator metricsAccumulator ) {
    this.stepMeta = step;
    this.metricsAccumulator = metricsAccumulator;
  }

  @Override public Iterator<Row> call( final Iterator<String> stringIterator ) throws Exception {

    TextFileInputMeta fileMeta = MetaHelper.getTypedStepMeta( stepMeta, TextFileInputMeta.class );
    final RowMetaInterface rowMetaInterface = stepMeta.getParentTransMeta().getStepFields( this.stepMeta );
    // Same fields as the step output but all typed as string; the converter uses it for the raw
    // text values before producing the typed row.
    final RowMetaInterface convertRowMeta = rowMetaInterface.cloneToType( ValueMetaInterface.TYPE_STRING );

    final LogChannelInterface logChannelInterface = KettleLogStore.getLogChannelInterfaceFactory().create( fileMeta );

    // One timestamp, taken when call starts, is shared by every row in the partition.
    final Date theDate = new Date();

    final BaseFileInputAdditionalField additionalOutputFields = new BaseFileInputAdditionalField();

    final List<String> fieldNames = Arrays.asList( rowMetaInterface.getFieldNames() );

    return new Iterator<Row>() {

      @Override
      public boolean hasNext() {
        return stringIterator.hasNext();
      }

      @Override
      public Row next() {
        // The row is counted out before parsing, so lines that fail conversion are counted as
        // well.
        metricsAccumulator.addRowOut();
        String s = stringIterator.next();
        // Each input string is treated as one whole line with line number 0 and no associated file
        // object.
        TextFileLine line = new TextFileLine( s, 0, null );
        Object[] row;
        try {
          // Only the first file name in the step meta is passed, and no row number or extra
          // filename fields are produced.
          row = TextFileInputUtils.convertLineToRow( logChannelInterface, line, fileMeta, new Object[0], 0, rowMetaInterface, convertRowMeta,
              fileMeta.getFileName()[ 0 ], 0, fileMeta.content.separator, fileMeta.content.enclosure,
              fileMeta.content.escapeCharacter, null, additionalOutputFields,
              fileMeta.content.filenameField, "", false, theDate,
              "", "", "", 0 );
        } catch ( KettleException e ) {
          // A failed line is logged and yields a row of null values, one per field name, rather
          // than stopping the partition.
          getLogChannel().logError( BaseMessages.getString( PKG, FAILED_CONVERSION, s ), e );
          // The null row has one slot per output field, so it lines up with the field names passed
          // to KettleRow below.
          row = new Object[ fieldNames.size() ];
        }

        // Values are paired with field names by position.
        return new KettleRow(
          fieldNames,
          row
        );
      }
    };
  }

  @Override
  public Map<String, Serializable> getConfig() {
    return ImmutableMap.of(
        STEP_META, new SerializableStepMeta( stepMeta ),
        METRICS_ACCUM, metricsAccumulator );
  }

  /**
   * Keys other than the two handled here are ignored.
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
    }
  }

}
