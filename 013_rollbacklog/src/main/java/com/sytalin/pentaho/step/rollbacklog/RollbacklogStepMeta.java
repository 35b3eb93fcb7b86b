/*
 * Holds the rollback log step's settings, reshapes row metadata for it, and saves and loads the
 * settings in XML and in a repository. The selection is an array of SelectField that is null when
 * nothing is selected; both loaders map zero stored fields to null, and getXML and saveRep write
 * no field entries for null. getSelectFields narrows and renames a row's fields, getFields appends
 * the report field, and check flags selected names missing from the incoming row. clone copies
 * each SelectField so a copy's selection can change on its own.
 */
package com.sytalin.pentaho.step.rollbacklog;

import java.util.ArrayList;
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
 * Settings of the rollback log step: the fields to check (optionally renamed, as a select step does;
 * none means every field), whether another key field than "codigoerp" names the row, that key field,
 * and the name of the String field that carries the report.
 */
@Step(id = "Rollbacklog", name = "Rollback log",
    description = "Relata os campos nulos de cada linha", categoryDescription = "Utility")
public class RollbacklogStepMeta extends BaseStepMeta implements StepMetaInterface {

	/** One selected field: its name in the stream and an optional new name. */
	public static class SelectField implements Cloneable {
		private String name;
		/**
		 * Null or empty keeps the stream name, as getSelectFields checks with Const.isEmpty.
		 */
		private String rename;

		public SelectField() {
		}

		public SelectField(String name, String rename) {
			this.name = name;
			this.rename = rename;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getRename() {
			return rename;
		}

		public void setRename(String rename) {
			this.rename = rename;
		}
	}

	/** Null when nothing is selected: the step turns selection on for any non-null array. */
	private SelectField[] selectFields;
	/**
	 * Stored as Y or N in XML; any other stored text reads back as false.
	 */
	private boolean otherkey;
	private String selectItems;
	private String reportField;

	public RollbacklogStepMeta() {
		super();
	}

	public SelectField[] getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(SelectField[] selectFields) {
		this.selectFields = selectFields;
	}

	public boolean isOtherkey() {
		return otherkey;
	}

	public void setOtherkey(boolean otherkey) {
		this.otherkey = otherkey;
	}

	public String getSelectItems() {
		return selectItems;
	}

	public void setSelectItems(String selectItems) {
		this.selectItems = selectItems;
	}

	public String getReportField() {
		return reportField;
	}

	public void setReportField(String reportField) {
		this.reportField = reportField;
	}

	/**
	 * Selection off and the report field named rollback, the same name both loaders use when none
	 * is stored.
	 */
	public void setDefault() {
		selectFields = null;
		otherkey = false;
		selectItems = "";
		reportField = "rollback";
	}

	/** Reshapes the row to the selected fields, in their order and renamed; unchanged when none are selected. */
	public void getSelectFields(RowMetaInterface row, String stepName) throws KettleStepException {
		if (selectFields == null) {
			return;
		}
		// Example: with row (a, b, c) and the selection a renamed to x, then b, then z, the result
		// is (x, b); z is not in the row and is skipped.
		List<ValueMetaInterface> selected = new ArrayList<ValueMetaInterface>();
		for (SelectField f : selectFields) {
			ValueMetaInterface v = row.searchValueMeta(f.getName());
			if (v != null) {
				// Cloned so the rename does not alter the value meta found in the incoming row.
				v = v.clone();
				if (!Const.isEmpty(f.getRename())) {
					v.setName(f.getRename());
				}
				v.setOrigin(stepName);
				selected.add(v);
			}
		}
		// Cleared only after every lookup, because the lookups need the original fields.
		row.clear();
		for (ValueMetaInterface v : selected) {
			row.addValueMeta(v);
		}
	}

	/** Appends one String field, the report: the step writes it at the last index. */
	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
			VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
		// Added in every case, named after resolving variables in reportField.
		ValueMetaInterface v = new ValueMetaString(space.environmentSubstitute(reportField));
		v.setOrigin(name);
		inputRowMeta.addValueMeta(v);
	}

	public String getXML() {
		StringBuilder xml = new StringBuilder();
		// Written as Y or N, which loadXML compares against Y ignoring case.
		xml.append(XMLHandler.addTagValue("otherkey", otherkey));
		xml.append(XMLHandler.addTagValue("selectItems", selectItems));
		xml.append(XMLHandler.addTagValue("reportField", reportField));
		// Nothing is written for a null selection; an empty array writes an empty fields element,
		// which loadXML reads back as null.
		if (selectFields != null) {
			xml.append("<fields>").append(Const.CR);
			for (SelectField f : selectFields) {
				xml.append("<field>").append(XMLHandler.addTagValue("name", f.getName(), false))
						.append(XMLHandler.addTagValue("rename", f.getRename(), false)).append("</field>").append(Const.CR);
			}
			xml.append("</fields>").append(Const.CR);
		}
		return xml.toString();
	}

	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
		try {
			otherkey = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "otherkey"));
			selectItems = XMLHandler.getTagValue(stepnode, "selectItems");
			// An absent tag falls back to rollback.
			reportField = Const.NVL(XMLHandler.getTagValue(stepnode, "reportField"), "rollback");
			Node fields = XMLHandler.getSubNode(stepnode, "fields");
			int nr = XMLHandler.countNodes(fields, "field");
			// Zero field entries give null, meaning no selection.
			selectFields = nr == 0 ? null : new SelectField[nr];
			for (int i = 0; i < nr; i++) {
				Node f = XMLHandler.getSubNodeByNr(fields, "field", i);
				selectFields[i] = new SelectField(XMLHandler.getTagValue(f, "name"), XMLHandler.getTagValue(f, "rename"));
			}
		} catch (Exception e) {
			// Any read failure is rethrown as KettleXMLException with its cause.
			throw new KettleXMLException("Não foi possível ler o step do XML", e);
		}
	}

	public void saveRep(Repository rep, IMetaStore metaStore, ObjectId id_transformation, ObjectId id_step)
			throws KettleException {
		rep.saveStepAttribute(id_transformation, id_step, "otherkey", otherkey);
		rep.saveStepAttribute(id_transformation, id_step, "selectItems", selectItems);
		rep.saveStepAttribute(id_transformation, id_step, "reportField", reportField);
		// Runs only for a non-null selection; entries are numbered so readRep can count
		// field_name.
		for (int i = 0; selectFields != null && i < selectFields.length; i++) {
			rep.saveStepAttribute(id_transformation, id_step, i, "field_name", selectFields[i].getName());
			rep.saveStepAttribute(id_transformation, id_step, i, "field_rename", selectFields[i].getRename());
		}
	}

	public void readRep(Repository rep, IMetaStore metaStore, ObjectId id_step, List<DatabaseMeta> databases)
			throws KettleException {
		otherkey = rep.getStepAttributeBoolean(id_step, "otherkey");
		selectItems = rep.getStepAttributeString(id_step, "selectItems");
		reportField = Const.NVL(rep.getStepAttributeString(id_step, "reportField"), "rollback");
		// The number of field_name entries sets the selection size, and zero means null.
		int nr = rep.countNrStepAttributes(id_step, "field_name");
		selectFields = nr == 0 ? null : new SelectField[nr];
		for (int i = 0; i < nr; i++) {
			selectFields[i] = new SelectField(rep.getStepAttributeString(id_step, i, "field_name"),
					rep.getStepAttributeString(id_step, i, "field_rename"));
		}
	}

	public void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta,
			RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
			Repository repository, IMetaStore metaStore) {
		if (input.length > 0) {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_OK, "O step recebe linhas de outros steps.", stepMeta));
		} else {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, "O step não recebe linhas de outros steps!", stepMeta));
		}
		// Runs only when both the incoming row and a selection exist; each selected name missing
		// from the row adds one error.
		for (int i = 0; prev != null && selectFields != null && i < selectFields.length; i++) {
			if (prev.indexOfValue(selectFields[i].getName()) < 0) {
				remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, "Campo não encontrado: " + selectFields[i].getName(), stepMeta));
			}
		}
	}

	/**
	 * super.clone copies the array reference, so the SelectField objects are rebuilt and the clone
	 * shares none with this meta.
	 */
	public Object clone() {
		RollbacklogStepMeta m = (RollbacklogStepMeta) super.clone();
		if (selectFields != null) {
			m.selectFields = new SelectField[selectFields.length];
			for (int i = 0; i < selectFields.length; i++) {
				m.selectFields[i] = new SelectField(selectFields[i].getName(), selectFields[i].getRename());
			}
		}
		return m;
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta transMeta,
			Trans disp) {
		return new RollbacklogStep(stepMeta, stepDataInterface, cnr, transMeta, disp);
	}

	public StepDataInterface getStepData() {
		return new RollbacklogStepData();
	}
}
