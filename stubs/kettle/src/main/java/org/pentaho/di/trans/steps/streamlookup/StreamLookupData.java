// Stand-in for the ETL host's stream lookup run-time data: whether the lookup rows still have to be read,
// the lookup table (key values -> looked-up values) and the layouts and positions used per row.
package org.pentaho.di.trans.steps.streamlookup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class StreamLookupData extends BaseStepData implements StepDataInterface {
  /** True until the first processRow has read the lookup step's rows. */
  public boolean readLookupValues;
  public Map<List<Object>, Object[]> look = new HashMap<>();
  public RowMetaInterface outputRowMeta;
  public int[] keynrs;
  public Object[] defaults;
}
