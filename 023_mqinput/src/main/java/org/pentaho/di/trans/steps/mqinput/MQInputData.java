/*
 * Holds the step's per-copy state; outputRowMeta is built on the first processRow call and
 * describes the rows that are put downstream.
 */
package org.pentaho.di.trans.steps.mqinput;

import java.sql.ResultSet;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class MQInputData extends BaseStepData implements StepDataInterface {
	
	public Object[] nextrow, thisrow; 
	public Database db = null;
	public ResultSet rs;
	public String lookupStep;
	
	public RowMetaInterface outputRowMeta;

	public MQInputData() {
		super();
		
		thisrow = null;
		nextrow = null;
		rs = null;
		lookupStep = null;
	
	}
}
