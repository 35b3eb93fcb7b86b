/*
 * Holds the settings of a transformation step that builds a JSON response. The settings are the
 * names of two output fields and four groups of paired value and stream-field arrays: header,
 * received message, processing information and return content. Each group travels through getXML
 * and loadXML for transformation files and through saveRep and readRep for repositories, and its
 * two arrays are allocated together before they are filled by index. getFields adds the two output
 * fields, with variables substituted, to the row metadata and keeps the substituted names in
 * fields that getters read afterwards. getDialog, getStep and getStepData give the framework this
 * step's editor, runtime and data classes.
 */
package com.sytalin.pentaho.step.buildjsonresponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the class as a step plugin; name, description and category are message keys looked up
 * in the i18nPackageName package rather than literal text.
 */
@Step(
  id = "[WS] Build Response JSON - EAI TOTVs"
  , name = "BuildReponseJson.Meta.Name"
  , description="BuildReponseJson.Meta.TooltipDesc"
  , image = "BuildResponseJSON.png"
  , categoryDescription = "BuildReponseJson.Meta.CategoryDescription"
  , i18nPackageName="com.sytalin.pentaho.step.buildjsonresponse"
  , documentationUrl = "https://docs.example/buildresponsejson/"
  , casesUrl = "https://docs.example/buildresponsejson/"
  , forumUrl = "https://docs.example/buildresponsejson/"
   )
public class BuildResponseJsonMeta extends BaseStepMeta implements StepMetaInterface {

	/**
	 * Class whose package is used to look up messages through BaseMessages in check.
	 */
	private static final Class<?> PKG = BuildResponseJsonMeta.class; // for i18n
	
	/**
	 * Output field name as typed by the user, possibly containing variables; it is persisted and
	 * substituted only in getFields.
	 */
	private String currentTimestampIndex;
	/**
	 * Formatted once by setDefault, so it reflects when this meta was built or reset; getXML and
	 * saveRep never write it, and loadXML and readRep never read it.
	 */
	private String currentTimestamp;	
	/**
	 * Name of the second output field, raw and possibly containing variables; it is persisted next
	 * to currentTimestampIndex.
	 */
	private String outputFieldIndex;
	/**
	 * Substituted form of currentTimestampIndex, written by getFields; it stays null until
	 * getFields has run on this instance.
	 */
	private String environmentCurrentTimestamp;
	/**
	 * Substituted form of outputFieldIndex, set together with environmentCurrentTimestamp in
	 * getFields.
	 */
	private String environmentOutputField;
	//Header
	private String[] fieldStreamHeader;
	/**
	 * Pairs with fieldStreamHeader by index; getXML loops over this array's length and reads the
	 * stream array at the same index, so the stream array must be at least as long.
	 */
	private String[] fieldValueHeader;
	//Received message
	private String[] fieldStreamReceivedMessage;
	/**
	 * Paired by index with fieldStreamReceivedMessage, under the same length rule as the header
	 * arrays.
	 */
	private String[] fieldValueReceivedMessage;
	//Processing information
	private String[] fieldStreamProcessingInformation;
	/**
	 * Paired by index with fieldStreamProcessingInformation, under the same length rule.
	 */
	private String[] fieldValueProcessingInformation;
	//Return Content
	private String[] fieldStreamReturnContent;
	/**
	 * Paired by index with fieldStreamReturnContent, under the same length rule.
	 */
	private String[] fieldValueReturnContent;
	

	
	/**
	 * Calling setDefault here leaves every array non-null, which getXML and saveRep need because
	 * they read .length without a null check.
	 */
	public BuildResponseJsonMeta() {
		super(); // allocate BaseStepMeta
		setDefault();
	}
	
	/**
	 * Resets both names to empty strings and every group to empty arrays; the environment fields
	 * are left as they are.
	 */
	public void setDefault() {
		Date date = new Date();
		// The offset is quoted literal text, so every timestamp ends in -03:00 whatever the JVM's
		// zone is, and the hours are computed in that same -03:00 zone.
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss-03:00");
		ft.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));

		// Example: an instant at 15:30:00 UTC formats with a time part of 12:30:00-03:00.
		setCurrentTimestamp(ft.format(date));
		setCurrentTimeStampIndex("");
		setOutputFieldIndex("");
		
		// Empty arrays rather than null, so the serialisation loops simply run zero times.
		setFieldStreamHeader(new String[0]);
		setFieldValueHeader(new String[0]);

		setFieldStreamReceivedMessage(new String[0]);
		setFieldValueReceivedMessage(new String[0]);

		setFieldStreamProcessingInformation(new String[0]);
		setFieldValueProcessingInformation(new String[0]);

		setFieldStreamReturnContent(new String[0]);
		setFieldValueReturnContent(new String[0]);
		
	}	

    /**
     * Replaces both header arrays with new arrays of nrRows null entries, discarding earlier
     * contents; callers then fill each index, and a negative count throws
     * NegativeArraySizeException.
     */
    public void allocateHeader(int nrRows) {

    	setFieldStreamHeader(new String[nrRows]);
		setFieldValueHeader(new String[nrRows]);
    }
    
    /**
     * Same replacement as allocateHeader, for the received-message pair.
     */
    public void allocateReceivedMessage(int nrRows) {

    	setFieldStreamReceivedMessage(new String[nrRows]);
		setFieldValueReceivedMessage(new String[nrRows]);
    }

    
    /**
     * Same replacement as allocateHeader, for the processing-information pair.
     */
    public void allocateProcessingInformation(int nrRows) {

    	setFieldStreamProcessingInformation(new String[nrRows]);
		setFieldValueProcessingInformation(new String[nrRows]);
    }

    /**
     * Same replacement as allocateHeader, for the return-content pair.
     */
    public void allocateReturnContent(int nrRows) {

    	setFieldStreamReturnContent(new String[nrRows]);
    	setFieldValueReturnContent(new String[nrRows]);
    }
    
	/**
	 * Called by the design tool to open the editor for this step's settings.
	 */
	public StepDialogInterface getDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String name) {
		return new BuildResponseJsonDialog(shell, meta, transMeta, name);
	}

	/**
	 * Builds the runtime step that processes rows using this meta; every argument is passed
	 * through unchanged.
	 */
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta transMeta, Trans disp) {
		return new BuildResponseJson(stepMeta, stepDataInterface, cnr, transMeta, disp);
	}

	/**
	 * Supplies a fresh per-run data object for the runtime step.
	 */
	public StepDataInterface getStepData() {
		return new BuildResponseJsonData();
	}

	/**
	 * Only the superclass clone runs; this method copies none of the arrays itself.
	 */
	@Override
	public Object clone() {
		return super.clone();
	}

	/**
	 * Writes the two raw names and then one block per group, with tag names matching what loadXML
	 * reads; currentTimestamp and the environment fields are not written.
	 */
	public String getXML() throws KettleValueException {

		StringBuilder xml = new StringBuilder();
		xml.append(XMLHandler.addTagValue("currentTimestampIndex", currentTimestampIndex));	
		xml.append(XMLHandler.addTagValue("outputFieldIndex", outputFieldIndex));	
		
		// Header
		xml.append("    <header>").append(Const.CR);
		// Example: two header pairs produce two field elements, each holding a value_header and a
		// stream_header tag.
		for (int i = 0; i < fieldValueHeader.length; i++) {
			xml.append("        <field>").append(Const.CR);

			xml.append("          ").append(XMLHandler.addTagValue("value_header", fieldValueHeader[i]));
			xml.append("          ").append(XMLHandler.addTagValue("stream_header", fieldStreamHeader[i]));			
			xml.append("        </field>").append(Const.CR);
		}
		xml.append("    </header>").append(Const.CR);
		

		// Received message
		xml.append("    <received_message>").append(Const.CR);
		// Iterates over the value array's length and indexes the stream array with the same i, as
		// in the header block.
		for (int i = 0; i < fieldValueReceivedMessage.length; i++) {
			xml.append("        <field>").append(Const.CR);

			xml.append("          ").append(XMLHandler.addTagValue("value_received_message", fieldValueReceivedMessage[i]));
			xml.append("          ").append(XMLHandler.addTagValue("stream_received_message", fieldStreamReceivedMessage[i]));			
			xml.append("        </field>").append(Const.CR);
		}
		xml.append("    </received_message>").append(Const.CR);
		

		// Processing information
		xml.append("    <processing_information>").append(Const.CR);
		// Same pattern for processing information; tag names carry the group suffix so loadXML can
		// tell the groups apart.
		for (int i = 0; i < fieldValueProcessingInformation.length; i++) {
			xml.append("        <field>").append(Const.CR);

			xml.append("          ").append(XMLHandler.addTagValue("value_processing_information", fieldValueProcessingInformation[i]));
			xml.append("          ").append(XMLHandler.addTagValue("stream_processing_information", fieldStreamProcessingInformation[i]));			
			xml.append("        </field>").append(Const.CR);
		}
		xml.append("    </processing_information>").append(Const.CR);


		// Return content
		xml.append("    <return_content>").append(Const.CR);
		// Last block; its closing tag ends the fragment returned to the caller.
		for (int i = 0; i < fieldValueReturnContent.length; i++) {
			xml.append("        <field>").append(Const.CR);

			xml.append("          ").append(XMLHandler.addTagValue("value_return_content", fieldValueReturnContent[i]));
			xml.append("          ").append(XMLHandler.addTagValue("stream_return_content", fieldStreamReturnContent[i]));			
			xml.append("        </field>").append(Const.CR);
		}
		xml.append("    </return_content>").append(Const.CR);

		return xml.toString();
	}

	/**
	 * Reads the tags written by getXML and rebuilds each group by counting its field children,
	 * allocating both arrays to that count and filling them by position; any failure is rethrown
	 * as KettleXMLException.
	 */
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
		try {
			setCurrentTimeStampIndex(   XMLHandler.getTagValue(stepnode, "currentTimestampIndex") );
			setOutputFieldIndex(        XMLHandler.getTagValue(stepnode, "outputFieldIndex") );
			
			// Header
			Node fields = XMLHandler.getSubNode(stepnode, "header");
			// nrRows8 is reused for all four groups; the count here sizes both header arrays at
			// once, so they always end up the same length.
			int nrRows8 = XMLHandler.countNodes( fields, "field" );
			allocateHeader(nrRows8);
			for (int i = 0; i < nrRows8; i++) {
				Node knode = XMLHandler.getSubNodeByNr(fields, "field", i);
				// Values are stored exactly as getTagValue returns them; unlike readRep, no
				// null-to-empty replacement happens here.
				fieldValueHeader[i]  = XMLHandler.getTagValue(knode, "value_header");
				fieldStreamHeader[i] = XMLHandler.getTagValue(knode, "stream_header");
			}
			
			// (Received message)
			fields = XMLHandler.getSubNode(stepnode, "received_message");
			// Reassigning fields and nrRows8 moves on to the received_message block; the header
			// arrays are already complete.
			nrRows8 = XMLHandler.countNodes( fields, "field" );
			allocateReceivedMessage(nrRows8);
			for (int i = 0; i < nrRows8; i++) {
				Node knode = XMLHandler.getSubNodeByNr(fields, "field", i);
				fieldValueReceivedMessage[i]  = XMLHandler.getTagValue(knode, "value_received_message");
				fieldStreamReceivedMessage[i] = XMLHandler.getTagValue(knode, "stream_received_message");
			}

			// Processing information
			fields = XMLHandler.getSubNode(stepnode, "processing_information");
			// Same count-allocate-fill sequence for processing information.
			nrRows8 = XMLHandler.countNodes( fields, "field" );
			allocateProcessingInformation(nrRows8);
			for (int i = 0; i < nrRows8; i++) {
				Node knode = XMLHandler.getSubNodeByNr(fields, "field", i);
				fieldValueProcessingInformation[i]  = XMLHandler.getTagValue(knode, "value_processing_information");
				fieldStreamProcessingInformation[i] = XMLHandler.getTagValue(knode, "stream_processing_information");
			}
			
			// Return content
			fields = XMLHandler.getSubNode(stepnode, "return_content");
			// Same sequence for return content, the last group read.
			nrRows8 = XMLHandler.countNodes( fields, "field" );
			allocateReturnContent(nrRows8);
			for (int i = 0; i < nrRows8; i++) {
				Node knode = XMLHandler.getSubNodeByNr(fields, "field", i);
				fieldValueReturnContent[i]  = XMLHandler.getTagValue(knode, "value_return_content");
				fieldStreamReturnContent[i] = XMLHandler.getTagValue(knode, "stream_return_content");
			}

		} catch (Exception e) {
			throw new KettleXMLException("Plugin unable to read step info from XML node", e);
		}
	}

	/**
	 * Stores the two raw names and then each group as indexed attributes; any failure is rethrown
	 * as a KettleException that names the step id.
	 */
	public void saveRep(Repository rep, IMetaStore metaStore, ObjectId id_transformation, ObjectId id_step) throws KettleException {
		try {
			rep.saveStepAttribute(id_transformation, id_step, "currentTimestampIndex", currentTimestampIndex);		
			rep.saveStepAttribute(id_transformation, id_step, "outputFieldIndex", outputFieldIndex);		
			
			// Uses the longer of the two arrays so no index is lost; example: 3 values and 2
			// streams give 3 rows, with the stream at index 2 saved as an empty string.
			int nrRows6 = (fieldValueHeader.length < fieldStreamHeader.length ? fieldStreamHeader.length : fieldValueHeader.length);
			for (int idx = 0; idx < nrRows6; idx++) {
				String valueField = idx<fieldValueHeader.length ?   fieldValueHeader[idx] : "";
				String streamField = idx<fieldStreamHeader.length ? fieldStreamHeader[idx] : "";
				
				rep.saveStepAttribute(id_transformation, id_step, idx, "value_header", valueField);
				rep.saveStepAttribute(id_transformation, id_step, idx, "stream_header", streamField);

			}
			// Same longest-length rule for the received-message pair.
			int nrRows7 = (fieldValueReceivedMessage.length < fieldStreamReceivedMessage.length ? fieldStreamReceivedMessage.length : fieldValueReceivedMessage.length);
			for (int idx = 0; idx < nrRows7; idx++) {
				String valueField = idx<fieldValueReceivedMessage.length ?   fieldValueReceivedMessage[idx] : "";
				String streamField = idx<fieldStreamReceivedMessage.length ?   fieldStreamReceivedMessage[idx] : "";
				
				rep.saveStepAttribute(id_transformation, id_step, idx, "value_received_message", valueField);
				rep.saveStepAttribute(id_transformation, id_step, idx, "stream_received_message", streamField);
			}

			// Same longest-length rule for processing information.
			int nrRows8 = (fieldValueProcessingInformation.length < fieldStreamProcessingInformation.length ? fieldStreamProcessingInformation.length : fieldValueProcessingInformation.length);
			for (int idx = 0; idx < nrRows8; idx++) {
				String valueField = idx<fieldValueProcessingInformation.length ?   fieldValueProcessingInformation[idx] : "";
				String streamField = idx<fieldStreamProcessingInformation.length ?   fieldStreamProcessingInformation[idx] : "";
				
				rep.saveStepAttribute(id_transformation, id_step, idx, "value_processing_information", valueField);
				rep.saveStepAttribute(id_transformation, id_step, idx, "stream_processing_information", streamField);
			}
			
			// Same longest-length rule for return content.
			int nrRows9 = (fieldValueReturnContent.length < fieldStreamReturnContent.length ? fieldStreamReturnContent.length : fieldValueReturnContent.length);
			for (int idx = 0; idx < nrRows9; idx++) {
				String valueField = idx<fieldValueReturnContent.length ?   fieldValueReturnContent[idx] : "";
				String streamField = idx<fieldStreamReturnContent.length ?   fieldStreamReturnContent[idx] : "";
				
				rep.saveStepAttribute(id_transformation, id_step, idx, "value_return_content", valueField);
				rep.saveStepAttribute(id_transformation, id_step, idx, "stream_return_content", streamField);
			}
			

		} catch (Exception e) {
			throw new KettleException("Unable to save step into repository: " + id_step, e);
		}
	}

	/**
	 * Mirrors saveRep: it reads the two names, then sizes and fills each group from the
	 * repository; any failure is rethrown as a KettleException.
	 */
	public void readRep(Repository rep, IMetaStore metaStore, ObjectId id_step, List<DatabaseMeta> databases) throws KettleException {
		try {
			currentTimestampIndex   = rep.getStepAttributeString(id_step, "currentTimestampIndex");
			outputFieldIndex        = rep.getStepAttributeString(id_step, "outputFieldIndex");

			int nrValues = rep.countNrStepAttributes(id_step, "value_header");
			int nrStreams = rep.countNrStepAttributes(id_step, "stream_header");
			// Counts each attribute separately and takes the larger count; example: 4 value_header
			// and 3 stream_header attributes allocate 4 rows.
			int nrRows6 = (nrValues < nrStreams ? nrStreams : nrValues );
			allocateHeader(nrRows6);

			for (int idx = 0; idx < nrRows6; idx++) {

				// Const.NVL turns a missing attribute into an empty string, so arrays read from a
				// repository hold no nulls.
				fieldValueHeader[idx] = Const.NVL(rep.getStepAttributeString(id_step, idx, "value_header"), "");
				fieldStreamHeader[idx] = Const.NVL(rep.getStepAttributeString(id_step, idx, "stream_header"), "");
			}

			nrValues = rep.countNrStepAttributes(id_step, "value_received_message");
			nrStreams = rep.countNrStepAttributes(id_step, "stream_received_message");
			// Same larger-count rule for the received-message pair.
			int nrRows7 = (nrValues < nrStreams ? nrStreams : nrValues );
			allocateReceivedMessage(nrRows7);
			
			for (int idx = 0; idx < nrRows7; idx++) {
				fieldValueReceivedMessage[idx] = Const.NVL(rep.getStepAttributeString(id_step, idx, "value_received_message"), "");
				fieldStreamReceivedMessage[idx] = Const.NVL(rep.getStepAttributeString(id_step, idx, "stream_received_message"), "");
			}

			nrValues = rep.countNrStepAttributes(id_step, "value_processing_information");
			nrStreams = rep.countNrStepAttributes(id_step, "stream_processing_information");
			// Same larger-count rule for processing information.
			int nrRows8 = (nrValues < nrStreams ? nrStreams : nrValues );
			allocateProcessingInformation(nrRows8);

			for (int idx = 0; idx < nrRows8; idx++) {
				fieldValueProcessingInformation[idx] = Const.NVL(rep.getStepAttributeString(id_step, idx, "value_processing_information"), "");
				fieldStreamProcessingInformation[idx] = Const.NVL(rep.getStepAttributeString(id_step, idx, "stream_processing_information"), "");
			}
			
			nrValues = rep.countNrStepAttributes(id_step, "value_return_content");
			nrStreams = rep.countNrStepAttributes(id_step, "stream_return_content");
			// Same larger-count rule for return content.
			int nrRows9 = (nrValues < nrStreams ? nrStreams : nrValues );
			allocateReturnContent(nrRows9);

			for (int idx = 0; idx < nrRows9; idx++) {
				fieldValueReturnContent[idx] = Const.NVL(rep.getStepAttributeString(id_step, idx, "value_return_content"), "");
				fieldStreamReturnContent[idx] = Const.NVL(rep.getStepAttributeString(id_step, idx, "stream_return_content"), "");
			}

		} catch (Exception e) {
			throw new KettleException("Unable to load step from repository", e);
		}
	}

	/**
	 * For each of the two names, substitutes variables, builds a String field trimmed on both
	 * sides whose origin is this step, and appends it to the row metadata. It also records the
	 * substituted names for later use by the runtime.
	 */
	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
		// Output fields (String)
		ValueMetaInterface vCurrentTimestamp = new ValueMetaString(space.environmentSubstitute( currentTimestampIndex) );
		vCurrentTimestamp.setTrimType(ValueMetaInterface.TRIM_TYPE_BOTH);
		vCurrentTimestamp.setOrigin(name);
		// Adds the field only when no field of that name exists yet, so an input field with the
		// same name is kept as it is and not duplicated.
		if(inputRowMeta.indexOfValue( space.environmentSubstitute( currentTimestampIndex) ) < 0) {
			inputRowMeta.addValueMeta(vCurrentTimestamp);
		}
		// Stores the result on this meta, so getEnvironmentCurrentTimestamp returns null until
		// getFields has been called.
		setEnvironmentCurrentTimestamp( space.environmentSubstitute( currentTimestampIndex) );

		ValueMetaInterface vOutputField = new ValueMetaString(space.environmentSubstitute(outputFieldIndex));
		vOutputField.setTrimType(ValueMetaInterface.TRIM_TYPE_BOTH);
		vOutputField.setOrigin(name);
		// Same duplicate check for the second output field.
		if(inputRowMeta.indexOfValue( space.environmentSubstitute(outputFieldIndex) ) < 0) {
			inputRowMeta.addValueMeta(vOutputField);
		}
		setEnvironmentOutputField( space.environmentSubstitute(outputFieldIndex) );
	}	

	/**
	 * Looks only at whether any input steps are connected and adds exactly one remark: OK if there
	 * are, an error if input is null or empty.
	 */
	public void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev, String input[], String current_timestamp[], RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {
		CheckResult cr;

		if (input != null && input.length>0) {
			cr = new CheckResult(CheckResultInterface.TYPE_RESULT_OK, BaseMessages.getString(PKG, "BuildReponseJson.Meta.CheckResult.ReceivingRows.OK"), stepMeta);
			remarks.add(cr);
		} else {
			cr = new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "BuildReponseJson.Meta.CheckResult.ReceivingRows.ERROR"), stepMeta);
			remarks.add(cr);
		}

	}	

	/**
	 * Returns the raw name; the substituted name is kept separately in
	 * environmentCurrentTimestamp.
	 */
	public String getCurrentTimeStampIndex() {
		return currentTimestampIndex;
	}

	public void setCurrentTimeStampIndex(String currentTimestampIndex) {
		this.currentTimestampIndex = currentTimestampIndex;
	}

	/**
	 * Returns the timestamp formatted by the last setDefault call.
	 */
	public String getCurrentTimestamp() {
		return currentTimestamp;
	}

	public void setCurrentTimestamp(String currentTimestamp) {
		this.currentTimestamp = currentTimestamp;
	}	
	
	public String getOutputFieldIndex() {
		return outputFieldIndex;
	}

	public void setOutputFieldIndex(String outputFieldIndex) {
		this.outputFieldIndex = outputFieldIndex;
	}	
	
	/**
	 * Returns the live array rather than a copy, so writes through it change this meta directly.
	 */
	public String[] getFieldStreamHeader() {
		return fieldStreamHeader;
	}

	/**
	 * Stores the caller's array as is; keep it at least as long as the value array or getXML will
	 * fail while indexing.
	 */
	public void setFieldStreamHeader(String[] fieldStreamHeader) {
		this.fieldStreamHeader = fieldStreamHeader;
	}

	/**
	 * Live array; its length is what getXML iterates over for the header group.
	 */
	public String[] getFieldValueHeader() {
		return fieldValueHeader;
	}

	public void setFieldValueHeader(String[] fieldValueHeader) {
		this.fieldValueHeader = fieldValueHeader;
	}
	
	public String[] getFieldStreamReceivedMessage() {
		return fieldStreamReceivedMessage;
	}

	public void setFieldStreamReceivedMessage(String[] fieldStreamReceivedMessage) {
		this.fieldStreamReceivedMessage = fieldStreamReceivedMessage;
	}

	public String[] getFieldValueReceivedMessage() {
		return fieldValueReceivedMessage;
	}

	public void setFieldValueReceivedMessage(String[] fieldValueReceivedMessage) {
		this.fieldValueReceivedMessage = fieldValueReceivedMessage;
	}

	
	public String[] getFieldStreamProcessingInformation() {
		return fieldStreamProcessingInformation;
	}

	public void setFieldStreamProcessingInformation(String[] fieldStreamProcessingInformation) {
		this.fieldStreamProcessingInformation = fieldStreamProcessingInformation;
	}

	public String[] getFieldValueProcessingInformation() {
		return fieldValueProcessingInformation;
	}

	public void setFieldValueProcessingInformation(String[] fieldValueProcessingInformation) {
		this.fieldValueProcessingInformation = fieldValueProcessingInformation;
	}


	public String[] getFieldStreamReturnContent() {
		return fieldStreamReturnContent;
	}

	public void setFieldStreamReturnContent(String[] fieldStreamReturnContent) {
		this.fieldStreamReturnContent = fieldStreamReturnContent;
	}
	
	public String[] getFieldValueReturnContent() {
		return fieldValueReturnContent;
	}

	public void setFieldValueReturnContent(String[] fieldValueReturnContent) {
		this.fieldValueReturnContent = fieldValueReturnContent;
	}
	
	/**
	 * Null until getFields runs; after that, holds currentTimestampIndex with variables
	 * substituted.
	 */
	public String getEnvironmentCurrentTimestamp() {
		return environmentCurrentTimestamp;
	}

	public void setEnvironmentCurrentTimestamp(String environmentCurrentTimestamp) {
		this.environmentCurrentTimestamp = environmentCurrentTimestamp;
	}

	
	/**
	 * Set by getFields from outputFieldIndex with variables substituted.
	 */
	public String getEnvironmentOutputField() {
		return environmentOutputField;
	}

	public void setEnvironmentOutputField(String environmentOutputField) {
		this.environmentOutputField = environmentOutputField;
	}

}
