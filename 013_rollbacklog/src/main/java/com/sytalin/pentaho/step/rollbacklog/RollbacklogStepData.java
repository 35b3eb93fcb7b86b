/*
 * Holds per-copy state that persists across processRow calls: the selected and output row layouts
 * built from the first row, the input indexes of the selected fields, and the flags that decide
 * whether selection runs and when it is set up.
 */
package com.sytalin.pentaho.step.rollbacklog;

import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class RollbacklogStepData extends BaseStepData implements StepDataInterface {
	public RowMetaInterface outputRowMeta;
	public RowMetaInterface outputRowMetaFinal;

	public LogLevel loglevel;
	public int fieldnr;
	public String logmessage;
	
	public boolean firstselect;
	public int[] fieldnrs;
	public RowMetaInterface selectRowMeta;
	
	public boolean select;
}
