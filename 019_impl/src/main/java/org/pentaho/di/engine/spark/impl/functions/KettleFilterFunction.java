/*
 * Decides for each row whether it belongs on this filter's branch. It evaluates the filter-rows
 * step's condition against the row and returns true when the result equals truePath. The row
 * metadata and condition are derived from the step meta, both in the constructor and again in
 * setConfig when the step meta is restored, since neither is carried in the config map. Every row
 * is counted as both in and out.
 */
package org.pentaho.di.engine.spark.impl.functions;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;

import org.pentaho.di.core.Condition;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.SerializableStepMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.filterrows.FilterRowsMeta;

public class KettleFilterFunction extends ConfigurableFunction<Row, Boolean> {
  private static final String STEP_META = "KettleFilterFunction-stepMeta";
  private static final String TRUE_PATH = "KettleFilterFunction-truePath";
  private static final String METRICS_ACCUM = "KettleFilterFunction-metricsAccumulator";

  /**
   * true keeps rows where the condition holds; false keeps rows where it fails. With truePath
   * false and a condition evaluating to false, call returns true.
   */
  private boolean truePath;
  private transient StepMeta stepMeta;
  private transient MetricsAccumulator metricsAccumulator;
  private transient RowMetaInterface rowMetaInterface;
  private transient Condition condition;

  /**
   * setConfig must restore STEP_META and METRICS_ACCUM before call; otherwise condition and
   * accumulator stay null.
   */
  public KettleFilterFunction() {
  }

  public KettleFilterFunction( StepMeta stepMeta, boolean truePredicate, MetricsAccumulator metricsAccumulator ) {
    this.stepMeta = stepMeta;
    this.truePath = truePredicate;
    this.metricsAccumulator = metricsAccumulator;
    this.rowMetaInterface = MetaHelper.getRowMeta( stepMeta.getParentTransMeta(), stepMeta.getName() );
    this.condition = MetaHelper.getTypedStepMeta( stepMeta, FilterRowsMeta.class )
      .getCondition();
  }

  @Override public Boolean call( Row row ) throws Exception {
    metricsAccumulator.addRowIn();
    // Counted out whatever the result, so the out count equals the in count for this function.
    metricsAccumulator.addRowOut();
    return truePath == condition.evaluate( rowMetaInterface, row.getObjects() );
  }

  @Override public Map<String, Serializable> getConfig() {
    return ImmutableMap.of(
        STEP_META, new SerializableStepMeta( stepMeta ),
        TRUE_PATH, truePath,
        METRICS_ACCUM, metricsAccumulator
    );
  }

  /**
   * Restoring STEP_META also rebuilds the transient row metadata and condition; keys other than
   * the three handled here are ignored.
   */
  @Override public void setConfig( String key, Serializable value ) {
    switch ( key ) {
      case STEP_META:
        this.stepMeta = ( (SerializableStepMeta) value ).getStepMeta();
        this.rowMetaInterface = MetaHelper.getRowMeta( stepMeta.getParentTransMeta(), stepMeta.getName() );
        this.condition = MetaHelper.getTypedStepMeta( stepMeta, FilterRowsMeta.class ).getCondition();
        break;
      case TRUE_PATH:
        this.truePath = (Boolean) value;
        break;
      case METRICS_ACCUM:
        this.metricsAccumulator = (MetricsAccumulator) value;
        break;
    }
  }
}
