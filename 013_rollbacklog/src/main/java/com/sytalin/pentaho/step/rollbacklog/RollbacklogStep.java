/*
 * Checks incoming rows for null fields and passes on only the rows that have one, appending a
 * report to the output row and writing it to the step log. init sets the selection flags.
 * processRow builds the row layouts on the first row, optionally narrows each row to the chosen
 * fields through selectValues, scans the fields, then calls setLog and putRow. Layouts and
 * resolved field indexes live in the step data and are reused for every later row. The out buffer
 * is a field that is reused across rows and emptied at the end of each processRow call.
 */
package com.sytalin.pentaho.step.rollbacklog;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleConversionException;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.row.RowDataUtil;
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

/**
 * Reads input rows, reports fields that are null and sends the rows with the
 * report to the next step.
 */
public class RollbacklogStep extends BaseStep implements StepInterface {
	/**
	 * Class whose package holds the message bundle used by the BaseMessages lookups below.
	 */
	private static Class<?> PKG = RollbacklogStepMeta.class; // for i18n

	private RollbacklogStepMeta meta;
	private RollbacklogStepData data;

	/**
	 * Collects the heading, report and separator for one row; it is logged in one call and then
	 * cleared near the end of processRow.
	 */
	StringBuilder out = new StringBuilder();
	/**
	 * Name of the key column whose value identifies the row in the report. It is replaced by the
	 * configured select item when meta.isOtherkey() holds, and the replacement stays in place for
	 * later rows.
	 */
	String nameField = "codigoerp";

	public RollbacklogStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
			Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	@Override
	public boolean init(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface) {
		// Casting to step-specific implementation classes is safe
		meta = (RollbacklogStepMeta) stepMetaInterface;
		data = (RollbacklogStepData) stepDataInterface;
		if (super.init(meta, data)) {
			logBasic( "Inicializando o plug-in" );
			// firstselect makes selectValues resolve field indexes only on its first call. select
			// is turned on whenever select fields are configured, even when the array is empty.
			data.firstselect = true;
			data.select = false;
			if (meta.getSelectFields() != null) {
				data.select = true;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean processRow(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface)
			throws KettleException {
		meta = (RollbacklogStepMeta) stepMetaInterface;
		data = (RollbacklogStepData) stepDataInterface;
		String rollback = "";
		StringBuilder rollbackST = new StringBuilder();
		String value = null;
		String value_ =  null;
		String chave = null;
		String coluna = null;
		boolean isNull = false;

		logBasic( "Processando linha!" );
		Object[] rowData = getRow(); // Get row from input rowset

		// no more input to be expected...
		if (rowData == null) {
			setOutputDone();
			return false;
		}

		Object[] rowCopy = null;
		if (getStepMeta().isDoingErrorHandling()) {
			// The input row is cloned before selection so that the error stream receives the
			// original values rather than the selected ones.
			rowCopy = getInputRowMeta().cloneRow(rowData);
		}

		if (log.isRowLevel()) {
			logRowlevel(BaseMessages.getString(PKG, "RollbackLog.Log.GotRowFromPreviousStep") + getInputRowMeta().getString(rowData));
		}

		// This code is executed only once for the first row
		if (first) {
			first = false;

			logRowlevel("Processando a primeira linha");
			// Get the output row API
			data.selectRowMeta = getInputRowMeta().clone();
			meta.getSelectFields(data.selectRowMeta, getStepname());
			data.outputRowMeta = data.selectRowMeta.clone();
			meta.getFields(data.outputRowMeta, getStepname(), null, null, this, null, null);

		}

		// Putting the data of the output rows
		try {

			Object[] outputData = rowData;

			// If fields are selected in the dialog, only those are used
			if (data.select) {
				// Choose the chosen fields
				outputData = selectValues(getInputRowMeta(), outputData);

				if (outputData == null) {
					setOutputDone();
					return false;
				}

			}

			if (outputData == null) { // no more input to be
										// expected...
				setOutputDone();
				return false;
			}

			String[] colunas = data.outputRowMeta.getFieldNames();

			if (meta.isOtherkey() && meta.getSelectItems() != null && !meta.getSelectItems().isEmpty())
				nameField = meta.getSelectItems();

			// The bound size() - 1 leaves out the last output field, which the report is written
			// into, so the report is never checked itself. Values are read by position, so
			// outputData must follow the order of outputRowMeta.
			for (int i = 0; i < data.outputRowMeta.size() - 1; i++) {
				String valuemeta = data.outputRowMeta.getFieldNames()[i];
				value = data.outputRowMeta.getValueMeta(i).getString(outputData[i]);


				// Each null field overwrites the report, so only the last one is sent. chave
				// keeps any value found for an earlier field.
				if (value == null) {
					isNull = true;
					coluna = null;
					value_ = null;
					
					// Look for the companion field named "<field>_"
					for(int j = 0; j < data.outputRowMeta.size() - 1; j++) {
						// For a null field such as preco, this loop looks for preco_ ignoring
						// case; its name and value fill the parenthesis of the report.
						String concat = colunas[i].concat("_");
						if (concat.equalsIgnoreCase(colunas[j])) {
							coluna = colunas[j];
							value_ = data.outputRowMeta.getValueMeta(j).getString(outputData[j]);
							break;
						}
					}

					// Look up the key value of the row
					for (int j = 0; j < data.outputRowMeta.size() - 1; j++) {
						if (nameField.equalsIgnoreCase(colunas[j])) {
							chave = data.outputRowMeta.getValueMeta(j).getString(outputData[j]);
							break;
						}
					}

					// Example: preco is null, preco_ holds 10 and codigoerp holds 42, which gives
					// "FATAL: preco está nulo. O codigoerp é 42. (preco_ = 10)". A companion field
					// whose value is null still shows as "(preco_ = null)". When there is no
					// companion field, the parenthesis is dropped.
					if ((coluna != null && !coluna.equals("")) || (value_ != null && !value_.equals("")))
						rollback = "FATAL: "+valuemeta+" está nulo. O "+nameField+" é "+chave+". ("+coluna+" = "+value_+")";
					else
						rollback = "FATAL: "+valuemeta+" está nulo. O "+nameField+" é "+chave+".";
				}

			}
			
			// Rows without any null field never reach putRow, so they are not sent on.
			if (isNull) {
				outputData = RowDataUtil.addValueData(outputData, data.outputRowMeta.size() - 1, rollback);
	
				rollbackST.append(rollback);
	
	
				// The heading carries the step name and the number of lines read so far.
				out.append(Const.CR + "------------> " + getStepname() + " ------------> " + BaseMessages.getString(PKG, "RollbackLog.Log.NLigne", "" + getLinesRead()) + Const.CR);
	
				out.append(rollbackST);
	
				out.append(Const.CR + "====================");
	
				setLog(LogLevel.BASIC, out);		
				
				// Send the row to the next step!
				putRow(data.outputRowMeta, outputData);
			}

			if (log.isRowLevel()) {
				logRowlevel(BaseMessages.getString(PKG, "RollbackLog.Log.WroteRowToNextStep") + data.outputRowMeta.getString(outputData));
			}

		} catch (KettleException e) {
			if (getStepMeta().isDoingErrorHandling()) {
				// For a conversion failure, the first failing field is named in the error row; any
				// other exception gives no field name.
				String field = e instanceof KettleConversionException ? ((KettleConversionException) e).getFields().isEmpty() ? null : ((KettleConversionException) e).getFields().get(0).getName() : null;
				putError(getInputRowMeta(), rowCopy, 1L, e.getMessage(), field, "SELECT001");
			} else {
				throw e;
			}
		}

		// checkFeedback decides from the line count whether a progress line is due.
		if (checkFeedback(getLinesRead())) {
			logBasic("Linenr " + getLinesRead());
		}

		out.setLength(0);

		return true;
	}

	/**
	 * Routes the message to the BaseStep log method for the given level; any level not listed is
	 * ignored.
	 */
	private void setLog(LogLevel loglevel, StringBuilder msg) {

		switch (loglevel) {
		case ERROR:
			logError(msg.toString());
			break;
		case MINIMAL:
			logMinimal(msg.toString());
			break;
		case BASIC:
			logBasic(msg.toString());
			break;
		case DETAILED:
			logDetailed(msg.toString());
			break;
		case DEBUG:
			logDebug(msg.toString());
			break;
		case ROWLEVEL:
			logRowlevel(msg.toString());
			break;
		default:
			break;
		}
	}

	public String getRealLogMessage() {

		return new RollbacklogStepData().logmessage;
	}

	/**
	 * Used to choose the chosen fields
	 */
	private synchronized Object[] selectValues(RowMetaInterface rowMeta, Object[] rowData) throws KettleValueException {
		// Indexes are resolved against the layout of the first row and reused for all later rows,
		// so later rows must keep the same field positions.
		if (data.firstselect) {
			data.firstselect = false;

			// Check select fields
			data.fieldnrs = new int[meta.getSelectFields().length];
			for (int i = 0; i < data.fieldnrs.length; i++) {
				data.fieldnrs[i] = rowMeta.indexOfValue(meta.getSelectFields()[i].getName());
				// A missing field stops the whole transformation, and the null return makes
				// processRow end this step.
				if (data.fieldnrs[i] < 0) {
					logError(BaseMessages.getString(PKG, "RollbackLog.Log.CouldNotFindField", meta.getSelectFields()[i].getName()));
					setErrors(1);
					stopAll();
					return null;
				}
			}

			// Each field may be selected only once
			int[] cnt = new int[meta.getSelectFields().length];
			for (int i = 0; i < meta.getSelectFields().length; i++) {
				cnt[i] = 0;
				for (int j = 0; j < meta.getSelectFields().length; j++) {
					String one = Const.NVL(meta.getSelectFields()[i].getRename(), meta.getSelectFields()[i].getName());
					String two = Const.NVL(meta.getSelectFields()[j].getRename(), meta.getSelectFields()[j].getName());
					if (one.equals(two)) {
						cnt[i]++;
					}
					if (cnt[i] > 1) {
						logError(BaseMessages.getString(PKG, "RollbackLog.Log.FieldCouldNotSpecifiedMoreThanTwice", one));
						setErrors(1);
						stopAll();
						return null;
					}
				}
			}
		}

		Object[] outputData = new Object[data.selectRowMeta.size()];

		int outputIndex = 0;

		// Copy the values of the selected fields to the output row
		for (int idx : data.fieldnrs) {
			// An index beyond the current row is skipped. Because outputIndex only advances on a
			// copy, the later values shift left and the trailing slot stays null.
			if (idx < rowMeta.size()) {
				ValueMetaInterface valueMeta = rowMeta.getValueMeta(idx);
				outputData[outputIndex++] = valueMeta.cloneValueData(rowData[idx]);
			} else {
				if (log.isDetailed()) {
					logDetailed(BaseMessages.getString(PKG, "RollbackLog.Log.MixingStreamWithDifferentFields"));
				}
			}
		}

		return outputData;
	}

	@Override
	public void dispose(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface) {
		logBasic("Encerrando o plug-in");
		RollbacklogStepMeta meta = (RollbacklogStepMeta) stepMetaInterface;
		RollbacklogStepData data = (RollbacklogStepData) stepDataInterface;

		super.dispose(meta, data);
	}
}
