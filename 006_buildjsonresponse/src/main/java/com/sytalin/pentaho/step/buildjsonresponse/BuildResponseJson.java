/*
 * Turns each incoming row into an outgoing row that carries a timestamp and a JSON text built from
 * four configured groups of key/value pairs. On the first row, processRow builds the output layout
 * and looks up the two target field positions. It stores them in the shared data object, and every
 * later row reuses them. Each configured value comes from the row field of that name when one
 * exists, and is otherwise taken as literal text. If either target field is missing, the step ends
 * with one error before emitting anything.
 */
package com.sytalin.pentaho.step.buildjsonresponse;

import java.util.LinkedHashMap;

import org.json.simple.JSONObject;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class BuildResponseJson extends BaseStep implements StepInterface
{
	private static final Class<?> PKG = BuildResponseJsonMeta.class;
	
	public BuildResponseJson(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans)
	{
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi)
	{
		BuildResponseJsonMeta meta = (BuildResponseJsonMeta) smi;
		BuildResponseJsonData data = (BuildResponseJsonData) sdi;
		
		if(!super.init(meta, data))
			return false;
		
		return true;
	}
	
	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException
	{
		BuildResponseJsonMeta meta = (BuildResponseJsonMeta) smi;
		BuildResponseJsonData data = (BuildResponseJsonData) sdi;
		Object[] row = getRow();
		
		// A null row means input is exhausted; signalling output done lets downstream steps
		// finish.
		if(row == null)
		{
			setOutputDone();
			return false;
		}
		
		if(first)
		{
			first = false;
			// The input layout is cloned so that getFields can append this step's new fields
			// without altering the previous step's metadata.
			data.outputRowMeta = getInputRowMeta().clone(); //define a estrutura dos dados
			meta.getFields(data.outputRowMeta, getStepname(), null, null, this, null, null);
			
			//pega o indice do campo na estrutura dos dados
			data.currentTimeStampIndex = data.outputRowMeta.indexOfValue(meta.getEnvironmentCurrentTimestamp());
			data.outputFieldIndex = data.outputRowMeta.indexOfValue(meta.getEnvironmentOutputField());

			// Both target fields must exist after getFields; without these checks a -1 index would
			// fail on the array writes below.
			if(data.currentTimeStampIndex < 0)
			{
				log.logError(BaseMessages.getString(PKG, "BuildReponseJson.CurrentTimestamp.Error.NoOutputField"));
				setErrors(1);
				setOutputDone();
				return false;
			}
			if(data.outputFieldIndex <0)
			{
				log.logError(BaseMessages.getString(PKG, "BuildReponseJson.OutputField.Error.NoOutputField"));
				setErrors(1);
				setOutputDone();
				return false;
			}
		}
		
		// resizeArray widens the row to the output width, so the appended fields get slots while
		// input values keep their positions.
		Object[] outputRow = RowDataUtil.resizeArray(row, data.outputRowMeta.size());

		outputRow[data.currentTimeStampIndex] = meta.getCurrentTimestamp();
		
		JSONObject json = new JSONObject();
		LinkedHashMap lHeader = new LinkedHashMap();
		// Value and stream arrays are read pairwise by index, and entries with a null key are
		// skipped. For example, stream "custId" holding 42 gives "42"; stream "OK" that is not a
		// field gives "OK". Field values are turned into text with ""+, so a null value becomes
		// "null".
		for(int i=0; i<meta.getFieldStreamHeader().length; i++)
		{
			if(meta.getFieldValueHeader()[i] != null)
				if(data.outputRowMeta.indexOfValue(meta.getFieldStreamHeader()[i])<0)
					lHeader.put(meta.getFieldValueHeader()[i], meta.getFieldStreamHeader()[i]);
				else
					lHeader.put(meta.getFieldValueHeader()[i], ""+outputRow[data.outputRowMeta.indexOfValue(meta.getFieldStreamHeader()[i])]);
		}
		// LinkedHashMap keeps each group's pairs in configured order when serialized.
		json.put("Header", lHeader);
	
		LinkedHashMap lContent = new LinkedHashMap();
		LinkedHashMap lReceivedMessage = new LinkedHashMap();
		for(int i=0; i<meta.getFieldValueReceivedMessage().length; i++)
		{
			if(meta.getFieldValueReceivedMessage()[i] != null)
				if(data.outputRowMeta.indexOfValue(meta.getFieldStreamReceivedMessage()[i])<0)
					lReceivedMessage.put(meta.getFieldValueReceivedMessage()[i], meta.getFieldStreamReceivedMessage()[i]);
				else
					lReceivedMessage.put(meta.getFieldValueReceivedMessage()[i], ""+outputRow[data.outputRowMeta.indexOfValue(meta.getFieldStreamReceivedMessage()[i])]);
		}
		lContent.put("ReceivedMessage", lReceivedMessage);
		
		LinkedHashMap lProcessingInformation = new LinkedHashMap();
		for(int i=0; i<meta.getFieldValueProcessingInformation().length; i++)
		{
			if(meta.getFieldValueProcessingInformation()[i] != null)
				if(data.outputRowMeta.indexOfValue(meta.getFieldStreamProcessingInformation()[i])<0)
					lProcessingInformation.put(meta.getFieldValueProcessingInformation()[i], meta.getFieldStreamProcessingInformation()[i]);
				else
					lProcessingInformation.put(meta.getFieldValueProcessingInformation()[i], ""+outputRow[data.outputRowMeta.indexOfValue(meta.getFieldStreamProcessingInformation()[i])]);
		}
		lContent.put("ProcessingInformation", lProcessingInformation);
		
		// Return content is nested three levels deep, as
		// Content.ReturnContent.ListOfInternalID.InternalID.
		LinkedHashMap lInternalID = new LinkedHashMap();
		LinkedHashMap lListOfInternalID = new LinkedHashMap();
		LinkedHashMap lReturnContent = new LinkedHashMap();
		
		for(int i=0; i<meta.getFieldValueReturnContent().length; i++)
		{
			if(meta.getFieldValueReturnContent()[i] != null)
				if(data.outputRowMeta.indexOfValue(meta.getFieldStreamReturnContent()[i])<0)
					lInternalID.put(meta.getFieldValueReturnContent()[i], meta.getFieldStreamReturnContent()[i]);
				else
					lInternalID.put(meta.getFieldValueReturnContent()[i], ""+outputRow[data.outputRowMeta.indexOfValue(meta.getFieldStreamReturnContent()[i])]);
		}
		lListOfInternalID.put("InternalID", lInternalID);
		lReturnContent.put("ListOfInternalID", lListOfInternalID);
		lContent.put("ReturnContent", lReturnContent);

		json.put("Content", lContent);
		
		
		// The whole document is stored as one string in the output field.
		outputRow[data.outputFieldIndex] = json.toString();
		
		putRow(data.outputRowMeta, outputRow);
		
		// checkFeedback decides when enough lines have passed to log a progress message.
		if (checkFeedback(getLinesRead())) {
			logBasic(BaseMessages.getString(PKG, "BuildReponseJson.Linenr", Long.valueOf(getLinesRead()))); 
		}
		
		return true;
	}

	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi)
	{
		BuildResponseJsonMeta meta = (BuildResponseJsonMeta) smi;
		BuildResponseJsonData data = (BuildResponseJsonData) sdi;

		super.dispose(meta, data);
	}
}
