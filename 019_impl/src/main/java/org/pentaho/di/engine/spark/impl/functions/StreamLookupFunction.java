/*
 * Runs a stream lookup step on Spark, where the lookup side arrives as a broadcast list of rows
 * instead of a live upstream step. createStep initialises the step, marks its transformation
 * running, then pushes every broadcast row into the row set fed by the step's first info stream,
 * so lookup data is loaded before any data row reaches the step. The broadcast and the data-stream
 * step name are carried through getConfig and setConfig alongside the base class's settings.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.spark.broadcast.Broadcast;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.spi.KettleStepFunction;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.di.trans.steps.streamlookup.StreamLookupData;

public class StreamLookupFunction extends KettleStepFunction {

  private static final Class<?> PKG = StreamLookupFunction.class;
  private static final String UNABLE_TO_READ_DATA = "StreamLookupFunction.UnableReadData";
  private static final String INFO_STREAM_KEY = "StreamLookupFunction-infoStream";
  private static final String DT_STREAM_STEPNAME_KEY = "StreamLookupFunction-dataStreamStepName";

  private String dataStreamStepname;
  private Broadcast<List<Row>> infoStream;

  public StreamLookupFunction() {
  }

  public StreamLookupFunction( StepMeta stepMeta,
                               Broadcast<List<Row>> infoStream,
                               String dataStreamStepname,
                               MetricsAccumulator metricsAccumulator ) {
    super( stepMeta );
    this.infoStream = infoStream;
    // Null is stored as an empty string, and getInputRowMetaFromStep turns empty back into null.
    this.dataStreamStepname = Strings.isNullOrEmpty( dataStreamStepname ) ? "" : dataStreamStepname;
    setMetricsAccumulator( metricsAccumulator );
  }

  protected String getInputRowMetaFromStep(){
    return Strings.isNullOrEmpty( this.dataStreamStepname ) ? null : this.dataStreamStepname;
  }

  @Override protected BaseStep createStep() {
    BaseStep step =
      Util.getTypedStep( stepMeta, BaseStep.class );
    step.init( step.getStepMetaInterface(), step.getStepDataInterface() );
    // Initialisation and the running flag come before prepInfoStream, which may call processRow on
    // this step.
    step.getTrans().setRunning( true );
    prepInfoStream( step );
    return step;
  }

  private void prepInfoStream( BaseStep step ) {
    // Only the first info stream is used; a row set whose origin step has that name must exist,
    // otherwise Optional.get throws NoSuchElementException.
    String infoStreamName =
      step.getStepMetaInterface().getStepIOMeta().getInfoStreams().get( 0 ).getStepMeta().getName();
    RowSet rowSetLookup = step.getTrans().rowsets.stream()
      .filter( rowset -> infoStreamName.equals( rowset.getOriginStepName() ) )
      .findFirst().get();
    try {
      RowMetaInterface rowMeta =
        MetaHelper.getRowMeta( step.getTransMeta(), infoStreamName );
      infoStream.getValue().forEach(
        row -> {
          // Each broadcast row counts as one row in and is written with the info step's row meta.
          metricsAccumulator.addRowIn();
          rowSetLookup
            .putRow( rowMeta,
                     row.getObjects() );
        }
      );
      // Marking the row set done signals the end of the lookup input to the step.
      rowSetLookup.setDone();
      if ( ( (StreamLookupData) step.getStepDataInterface() ).readLookupValues ) {
        // When readLookupValues is set, one processRow call is made now; a false result becomes a
        // RuntimeException with the localized UNABLE_TO_READ_DATA message, and a KettleException
        // is wrapped the same way.
        if ( !step.processRow( step.getStepMetaInterface(), step.getStepDataInterface() ) ) {
          throw new RuntimeException( BaseMessages.getString( PKG, UNABLE_TO_READ_DATA ) );
        }
      }
    } catch ( KettleException e ) {
      throw new RuntimeException( e );
    }
  }

  @Override public Map<String, Serializable> getConfig() {
    // The Guava builder rejects duplicate keys on build, so these two keys must not clash with any
    // key from the base config.
    return ImmutableMap.<String, Serializable>builder().putAll( super.getConfig() )
      .put( INFO_STREAM_KEY, infoStream )
      .put( DT_STREAM_STEPNAME_KEY, dataStreamStepname )
      .build();
  }

  @Override public void setConfig( String key, Serializable value ) {
    // The base class sees every key first; the two checks below are separate ifs, and a null step
    // name restored here is still reported as null by getInputRowMetaFromStep.
    super.setConfig( key, value );
    if ( Objects.equals( key, INFO_STREAM_KEY ) ) {
      this.infoStream = (Broadcast<List<Row>>) value;
    }
    if ( Objects.equals( key, DT_STREAM_STEPNAME_KEY ) ) {
      this.dataStreamStepname = (String) value;
    }
  }
}
