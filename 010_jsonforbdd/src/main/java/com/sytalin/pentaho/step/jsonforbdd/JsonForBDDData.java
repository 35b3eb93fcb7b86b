/*
 * Per-run state for the step; processRow fills outputRowMeta on the first row and reuses it for
 * every output row.
 */
package com.sytalin.pentaho.step.jsonforbdd;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class JsonForBDDData extends BaseStepData implements StepDataInterface {

	public RowMetaInterface outputRowMeta;
  public RowMetaInterface previousRowMeta;
  
  public int NrPrevFields;
	public JsonForBDDData() {
		super();
	}

}
