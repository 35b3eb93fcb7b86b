/*
 * Per-copy runtime state shared by the step's methods: the connection, the output row layout, the
 * IN field's position and the cancel flag.
 */
package com.sytalin.pentaho.step.databaseJoindynamic;

import java.sql.PreparedStatement;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class DatabaseJoinDynamicData extends BaseStepData implements
		StepDataInterface {
	public Database db;
	public PreparedStatement pstmt;
	RowMetaInterface outputRowMeta;
	public int fieldInIndex;
	public boolean isCanceled;
			
	 public DatabaseJoinDynamicData() {
		super();
		db = null;
		// -1 until the first row finds the configured field in the input.
		fieldInIndex = -1;
		isCanceled = false;
	 }
}
