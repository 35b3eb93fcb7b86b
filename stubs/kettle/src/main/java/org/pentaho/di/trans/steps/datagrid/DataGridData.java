// Stand-in for the ETL host's data grid run-time data (host API, not served by any registry).
package org.pentaho.di.trans.steps.datagrid;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

/** Stand-in for the ETL host's data grid run-time data (host API, not served by any registry). */
public class DataGridData extends BaseStepData implements StepDataInterface {
  public RowMetaInterface outputRowMeta;
}
