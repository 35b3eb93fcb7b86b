/*
 * Passes each row through unchanged. It counts the row as one in and one out on the metrics
 * accumulator and, when row logging is on, writes the step name and the row text to a function
 * logger. The constructors capture the step metadata, the subscriber's metrics accumulator and a
 * logger. getConfig packs these with the logging flag into a map under fixed keys, and setConfig
 * restores them one key at a time, because all four fields are transient.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.util.AccumulatorV2;
import org.apache.spark.util.CollectionAccumulator;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.SparkEngineContext;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.logger.FunctionLogger;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.util.SerializableStepMeta;
import org.pentaho.di.trans.step.StepMeta;

public class AbortFunction extends ConfigurableFunction<Row, Row> {
  /**
   * Map keys shared by getConfig and setConfig; renaming one in only one place leaves that field
   * unset after a restore.
   */
  private static final String STEP_META = "AbortFunction-stepMeta";
  private static final String METRICS_ACCUM = "AbortFunction-metricsAccumulator";
  private static final String LOGGER = "AbortFunction-logger";
  private static final String LOG_ROWS = "AbortFunction-logRows";
  private static final String SEPARATOR = ":  ";

  /**
   * Transient like the three fields below, so after deserialization its value comes back only
   * through setConfig.
   */
  private transient FunctionLogger logger;
  private transient StepMeta stepMeta;
  private transient MetricsAccumulator metricsAccumulator;
  private transient boolean logRows;

  /**
   * Leaves every field null or false; each config key must be restored through setConfig before
   * call, or call fails with a NullPointerException on the accumulator.
   */
  public AbortFunction() {
  }

  public AbortFunction( StepMeta stepMeta, SparkOperation.Subscriber subscriber, boolean logRows ) {
    this.stepMeta = stepMeta;
    this.logRows = logRows;
    this.metricsAccumulator = subscriber.getMetricsAccumulator();
    // The logger writes into the subscriber's operation-logging accumulator; if there is none, or
    // it is not a CollectionAccumulator, a no-op FunctionLogger.EMPTY is used instead.
    AccumulatorV2 accum = subscriber.getAccumulators().get( SparkEngineContext.OP_LOGGING_ACCUM );
    if ( accum != null && accum instanceof CollectionAccumulator ) {
      this.logger = new FunctionLogger( (CollectionAccumulator) accum );
    } else {
      this.logger = FunctionLogger.EMPTY;
    }
  }

  /**
   * Takes the logger directly and skips the accumulator lookup.
   */
  @VisibleForTesting
  AbortFunction( StepMeta stepMeta, SparkOperation.Subscriber subscriber, boolean logRows, FunctionLogger logger ) {
    this.stepMeta = stepMeta;
    this.logRows = logRows;
    this.metricsAccumulator = subscriber.getMetricsAccumulator();
    this.logger = logger;
  }

  /**
   * Returns the same row instance. For a step named Abort and a row printing as [a, 1], the logged
   * line is "Abort:  [a, 1]".
   */
  @Override public Row call( final Row row ) {
    metricsAccumulator.addRowIn();
    if ( logRows ) {
      logger.basic( stepMeta.getName() + SEPARATOR + row.toString() );
    }
    metricsAccumulator.addRowOut();
    return row;
  }

  @Override public Map<String, Serializable> getConfig() {
    Map<String, Serializable> map = new HashMap<>();
    map.put( STEP_META, new SerializableStepMeta( stepMeta ) );
    map.put( METRICS_ACCUM, metricsAccumulator );
    map.put( LOGGER, logger );
    map.put( LOG_ROWS, logRows );
    return map;
  }

  /**
   * Unknown keys are ignored; a null value for LOG_ROWS would throw a NullPointerException when
   * unboxed.
   */
  @Override public void setConfig( String key, Serializable value ) {
    switch ( key ) {
      case STEP_META:
        this.stepMeta = ( (SerializableStepMeta) value ).getStepMeta();
        break;
      case METRICS_ACCUM:
        this.metricsAccumulator = (MetricsAccumulator) value;
        break;
      case LOGGER:
        this.logger = (FunctionLogger) value;
        break;
      case LOG_ROWS:
        this.logRows = (Boolean) value;
        break;
      default:
        break;
    }
  }

}
