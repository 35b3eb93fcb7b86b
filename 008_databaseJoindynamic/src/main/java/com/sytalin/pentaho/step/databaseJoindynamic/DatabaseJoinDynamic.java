/*
 * Buffers one column's value from every input row, then at end of input runs a single query built
 * from the configured SQL and sends the database rows on. processRow adds values to fieldsIn until
 * getRow returns null. It then expands each '?' in the SQL into OR-joined IN groups over the
 * configured field and binds every buffered value once per '?'. Result rows are emitted using the
 * output layout fixed on the first row. init must connect data.db first, stopRunning can cancel
 * the open query, and dispose disconnects.
 */
package com.sytalin.pentaho.step.databaseJoindynamic;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class DatabaseJoinDynamic extends BaseStep implements
		StepInterface {
	private static Class<?> PKG = DatabaseJoinDynamicMeta.class;
	
	private DatabaseJoinDynamicMeta meta;
	private DatabaseJoinDynamicData data;
	private boolean isString;
	/**
	 * Maximum placeholders per IN group; 0 puts every placeholder in one group.
	 */
	private int fieldInLimit;
	/**
	 * Values buffered across all processRow calls until input ends.
	 */
	private List<Object> fieldsIn= new ArrayList<Object>();
		
	public DatabaseJoinDynamic(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}
	
	
	/**
	 * The query runs only in the call that sees end of input, so nothing is output until all input
	 * has been read.
	 */
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
		meta = (DatabaseJoinDynamicMeta) smi;
		data = (DatabaseJoinDynamicData) sdi;
		boolean sendToErrorRow = false;
		String errorMessage = null;

		Object[] r = null;

		try {
			r = getRow();
			
			if (r == null) { 
				if(fieldsIn.size()>0){
				
					// A value that does not parse also becomes 0, meaning a single IN group.
					fieldInLimit = Const.toInt(environmentSubstitute(meta.getFieldInLimit()), 0);
					int countLimit = 0;
					String fieldInLocal = "";
									
					// Example with five values and limit 2: "f IN (?,?)\nOR\nf IN (?,?)\nOR\nf IN
					// (?", and the check below closes the last open group.
					for (Object fieldIn: fieldsIn) {
						isString = fieldIn instanceof String;
						if(countLimit == 0){
							fieldInLocal += ((fieldInLocal.length()<=0) ? "" : "\nOR\n") + meta.getfieldIn() + " IN (?";
						}else{						
							fieldInLocal += ",?";
						}
											
						countLimit += 1;
											
						if(fieldInLimit > 0  && countLimit >= fieldInLimit){
							fieldInLocal += ")";
							countLimit = 0;
						}
					}
									
					if(countLimit > 0){
						fieldInLocal += ")";
					}
								
					String sql = environmentSubstitute(meta.getSql());
					RowMetaInterface paramsMeta = new RowMeta();
					List<Object> paramsData = new ArrayList<Object>();
					ValueMetaInterface fieldInMeta = getInputRowMeta().getValueMeta(data.fieldInIndex);
					// Every '?' becomes the whole clause, so the parameters repeat all buffered
					// values once per '?': two '?' with five values give ten parameters in order.
					int placeholder = sql.indexOf('?');
					while (placeholder >= 0) {
						for (Object fieldIn: fieldsIn) {
							paramsMeta.addValueMeta(fieldInMeta.clone());
							paramsData.add(fieldIn);
						}
						placeholder = sql.indexOf('?', placeholder + 1);
					}
					meta.setQuery(sql.replace("?","( " + fieldInLocal + " )"));
					fieldInLocal="";
						
					if (log.isDetailed())
						logDetailed("SQL query : " + meta.getQuery());
	
					ResultSet rs = data.db.openQuery(meta.getQuery(), paramsMeta, paramsData.toArray());
					Object[] add = data.db.getRow(rs);
	
					incrementLinesInput();
					int counter = 0;
					// A row limit of 0 means no limit.
					while (add != null && (meta.getRowLimit() == 0 || counter < meta.getRowLimit())) {
						counter++;
	
						Object[] newRow = null;
												
						// The output row is filled from the query result alone, taking its first
						// outputRowMeta.size() columns.
						newRow = RowDataUtil.resizeArray(add, data.outputRowMeta.size());
						for (int i = 0; i < data.outputRowMeta.size(); i++)
							newRow[i] = add[i];
	
						putRow(data.outputRowMeta, data.outputRowMeta.cloneRow(newRow));
	
						if (log.isRowLevel())
							logRowlevel(BaseMessages.getString(PKG, "DatabaseJoinDynamic.Log.PutoutRow") + newRow);
						
						// Once the limit is reached no further row is fetched, and the loop
						// condition then ends the loop.
						if ((meta.getRowLimit() == 0 || counter < meta.getRowLimit()))
						{
							add = data.db.getRow(rs);
							incrementLinesInput();
						}
					}
	
					data.db.closeQuery(rs);
					// Clearing the query and the field-in SQL on meta leaves no per-run text
					// behind.
					meta.setQuery("");
				}
				
				if (checkFeedback(getLinesRead()))
					if (log.isBasic())
						logBasic(BaseMessages.getString(PKG, "DatabaseJoinDynamic.Log.LineNumber")
								+ getLinesRead());

				meta.setSqlFieldIn("");
				setOutputDone();
				return false;
			}
			
			// The output layout and field index are resolved once and reused for every later row.
			if (first) {
				first = false;
				data.outputRowMeta = getInputRowMeta().clone();
				meta.getFields(data.outputRowMeta, getStepname(), null, null, this,null,null);
				data.fieldInIndex = getInputRowMeta().indexOfValue(meta.getfieldIn());
				// Without the field there is nothing to buffer, so the step ends with an error.
				if (data.fieldInIndex < 0) {
					log.logError(BaseMessages.getString(PKG,"DatabaseJoinDynamic.FieldIn.Error.NoOutputField"));
					setErrors(1);
					setOutputDone();
					return false;
				}
			}
			//salva field in na lista
			fieldsIn.add(r[data.fieldInIndex]);
		} catch (KettleException e) {
			if (!getStepMeta().isDoingErrorHandling()) {
				logError(BaseMessages.getString(PKG, "DatabaseJoinDynamic.Log.ErrorInStepRunning") + e.getMessage(), e);
				setErrors(1);
				stopAll();
				setOutputDone();
				return false;
			}
			sendToErrorRow = true;
			errorMessage = e.toString();
			// At end of input the buffer is cleared, so the next call, which again gets no row,
			// ends the step without repeating the query.
			if (r == null) {
				fieldsIn.clear();
			}
		}

		if (sendToErrorRow) {
			putError(data.outputRowMeta, r, 1, errorMessage,null, "DBJOIN001");
	   }
	   return true;
	}
	

	/**
	 * Cancels any running query and marks the step stopped.
	 */
	public void stopRunning(StepMetaInterface smi, StepDataInterface sdi)
			throws KettleException {
		meta = (DatabaseJoinDynamicMeta) smi;
		data = (DatabaseJoinDynamicData) sdi;

		// isCanceled makes the cancel happen at most once.
		if (data.db != null && !data.isCanceled) {
			synchronized (data.db) {
				data.db.cancelQuery();
			}
			setStopped(true);
			data.isCanceled = true;
		}
	}

	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (DatabaseJoinDynamicMeta) smi;
		data = (DatabaseJoinDynamicData) sdi;

		if (super.init(smi, sdi)) {
			if (meta.getDatabaseMeta() == null) {
				logError(BaseMessages.getString(PKG, "DatabaseJoinDynamic.Init.ConnectionMissing",
						getStepname()));
				return false;
			}
			// Both the SQL and the template SQL must be set, or init fails.
			if (meta.getSql() == null || meta.getSql().length() == 0) {
				log.logError(BaseMessages.getString(PKG, "DatabaseJoinDynamic.SQLMissing"));
				setErrors(1);
				return false;
			}
			
			if (meta.getTemplateSQL() == null || meta.getTemplateSQL().length() == 0) {
				log.logError(BaseMessages.getString(PKG, "DatabaseJoinDynamic.TemplateSQLMissing"));
				setErrors(1);
				return false;
			}

			data.db = new Database(this, meta.getDatabaseMeta());
			data.db.shareVariablesWith(this);

			try {
				// With unique connections, steps join the transformation's transaction; locking on
				// Trans serialises their connects.
				if (getTransMeta().isUsingUniqueConnections()) {
					synchronized (getTrans()) {
						data.db.connect(getTrans().getTransactionId(),
								getPartitionID());
					}
				} else {
					data.db.connect(getPartitionID());
				}

				data.db.setCommit(100); // turns off auto-commit

				if (log.isDetailed()) {
					logDetailed(BaseMessages.getString(PKG, "DatabaseJoinDynamic.Log.ConnectedToDB"));
				}

				// The database also caps result rows at the same limit processRow checks.
				data.db.setQueryLimit(meta.getRowLimit());

				return true;
			} catch (KettleException e) {
				logError(BaseMessages.getString(PKG, "DatabaseJoinDynamic.Log.DatabaseError")
						+ e.getMessage());
				if (data.db != null)
					data.db.disconnect();
			}
		}
		return false;
	}

	/**
	 * Releases the connection opened in init before the base cleanup.
	 */
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (DatabaseJoinDynamicMeta) smi;
		data = (DatabaseJoinDynamicData) sdi;

		if (data.db != null) {
			data.db.disconnect();
		}

		super.dispose(smi, sdi);
	}	

}
