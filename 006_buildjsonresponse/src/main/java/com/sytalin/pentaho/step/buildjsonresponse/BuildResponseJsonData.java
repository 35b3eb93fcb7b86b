/*
 * Holds per-copy state for the step: the output row layout and the timestamp and JSON field
 * positions resolved on the first row.
 */
package com.sytalin.pentaho.step.buildjsonresponse;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class BuildResponseJsonData extends BaseStepData implements StepDataInterface
{
	RowMetaInterface outputRowMeta;
	int currentTimeStampIndex;
	int outputFieldIndex;
	
	public BuildResponseJsonData()
	{
		// -1 means not yet resolved; processRow sets both on its first row.
		currentTimeStampIndex = -1;
		outputFieldIndex = -1;
	}
}
