/*
 * Holds per-step runtime state: the output row layout, built from the first row and reused
 * afterwards.
 */
package com.sytalin.pentaho.step.criptdecriptjson;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class CriptDecriptJsonStepData extends BaseStepData implements StepDataInterface {
	public RowMetaInterface outputRowMeta;
}
