// Stand-in for the host's sort rows run-time data: the rows read so far.
package org.pentaho.di.trans.steps.sort;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class SortRowsData extends BaseStepData implements StepDataInterface {
  public List<Object[]> buffer = new ArrayList<>();
}
