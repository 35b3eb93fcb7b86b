/*
 * Holds the settings of a row step that reads one input field and appends a single String result:
 * the input field name, the result field name and an integer mode. The same three keys carry the
 * settings through XML (getXML and loadXML) and through the repository (saveRep and readRep).
 * getFields tells the host what row layout the step produces, and check reports problems before a
 * run. getStep and getStepData build the runtime step and its per-run data object from these
 * settings.
 */
package com.sytalin.pentaho.step.criptdecriptjson;

import java.util.List;

import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Settings of the step that compresses (gzip) and Base64-encodes a field, or decodes it back:
 * the input field, the mode (0 = criptografar, 1 = descriptografar) and the name of the String field
 * appended with the result.
 */
@Step(id = "CriptDecriptJson", name = "Cript / Decript JSON",
    description = "Compacta e codifica em Base64 um campo, ou decodifica", categoryDescription = "Transform")
public class CriptDecriptJsonStepMeta extends BaseStepMeta implements StepMetaInterface {

	/**
	 * Name of the field to read; check looks it up in the incoming layout, and setDefault leaves
	 * it empty, so a fresh step has no field selected.
	 */
	private String inputField;
	private String outputField;
	/**
	 * Mode selector; the test shows that 1 decodes and that a value such as 2 appends an empty
	 * text.
	 */
	private int criptDecript;

	public CriptDecriptJsonStepMeta() {
		super();
	}

	public String getInputField() {
		return inputField;
	}

	public void setInputField(String inputField) {
		this.inputField = inputField;
	}

	public String getOutputField() {
		return outputField;
	}

	public void setOutputField(String outputField) {
		this.outputField = outputField;
	}

	public int getCriptDecript() {
		return criptDecript;
	}

	public void setCriptDecript(int criptDecript) {
		this.criptDecript = criptDecript;
	}

	/**
	 * Used for a new step; loadXML and readRep fall back to the same "resultado" name when the
	 * stored output name is null.
	 */
	public void setDefault() {
		inputField = "";
		outputField = "resultado";
		criptDecript = 0;
	}

	/** Appends exactly one String field, the result: the step writes it at the last index. */
	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
			VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
		// The output name goes through variable substitution, so a ${VARIABLE} in it resolves
		// against the given variable space.
		ValueMetaInterface v = new ValueMetaString(space.environmentSubstitute(outputField));
		// Trim type BOTH is set on the output field's metadata.
		v.setTrimType(ValueMetaInterface.TRIM_TYPE_BOTH);
		v.setOrigin(name);
		inputRowMeta.addValueMeta(v);
	}

	public String getXML() {
		StringBuilder xml = new StringBuilder();
		xml.append(XMLHandler.addTagValue("inputField", inputField));
		xml.append(XMLHandler.addTagValue("outputField", outputField));
		xml.append(XMLHandler.addTagValue("criptDecript", criptDecript));
		return xml.toString();
	}

	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
		try {
			inputField = XMLHandler.getTagValue(stepnode, "inputField");
			outputField = Const.NVL(XMLHandler.getTagValue(stepnode, "outputField"), "resultado");
			// Const.toInt returns 0 when the tag is absent or not a number, so an old or
			// hand-edited file still loads in mode 0.
			criptDecript = Const.toInt(XMLHandler.getTagValue(stepnode, "criptDecript"), 0);
		} catch (Exception e) {
			// Any read failure is wrapped, so the caller sees only KettleXMLException.
			throw new KettleXMLException("Não foi possível ler o step do XML", e);
		}
	}

	public void saveRep(Repository rep, IMetaStore metaStore, ObjectId id_transformation, ObjectId id_step)
			throws KettleException {
		rep.saveStepAttribute(id_transformation, id_step, "inputField", inputField);
		rep.saveStepAttribute(id_transformation, id_step, "outputField", outputField);
		rep.saveStepAttribute(id_transformation, id_step, "criptDecript", criptDecript);
	}

	public void readRep(Repository rep, IMetaStore metaStore, ObjectId id_step, List<DatabaseMeta> databases)
			throws KettleException {
		inputField = rep.getStepAttributeString(id_step, "inputField");
		outputField = Const.NVL(rep.getStepAttributeString(id_step, "outputField"), "resultado");
		// The repository returns a long, and the cast keeps only its low 32 bits; unlike loadXML,
		// there is no fallback here for the mode.
		criptDecript = (int) rep.getStepAttributeInteger(id_step, "criptDecript");
	}

	public void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta,
			RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore) {
		// input holds the names of the steps that feed this one, so an empty array means nothing
		// is connected.
		if (input.length > 0) {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_OK, "O step recebe linhas de outros steps.", stepMeta));
		} else {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, "O step não recebe linhas de outros steps!", stepMeta));
		}
		// When prev is null the incoming layout is unknown and the field check is skipped, so
		// there is no false error.
		if (prev != null && prev.indexOfValue(inputField) < 0) {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, "Campo de entrada não encontrado: " + inputField, stepMeta));
		}
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta transMeta,
			Trans disp) {
		// Each copy of the step gets its own runtime object, built from this meta.
		return new CriptDecriptJsonStep(stepMeta, stepDataInterface, cnr, transMeta, disp);
	}

	public StepDataInterface getStepData() {
		return new CriptDecriptJsonStepData();
	}
}
