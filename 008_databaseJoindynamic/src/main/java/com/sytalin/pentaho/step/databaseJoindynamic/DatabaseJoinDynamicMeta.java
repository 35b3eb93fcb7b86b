/*
 * Holds the settings of a step that joins incoming rows to database rows by collecting key values
 * and running SQL whose placeholders are expanded into IN lists. All six settings go to XML and to
 * the repository under the same tags. The connection is stored by name and matched again against
 * the transformation's connections on load. getFields replaces the whole incoming layout with the
 * columns of the template SQL, connecting to the database to learn them, and check reports a
 * missing connection, SQL, template or input hop. query and sqlFieldIn are not persisted.
 */
package com.sytalin.pentaho.step.databaseJoindynamic;

import java.util.List;

import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.i18n.BaseMessages;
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
 * Settings of the dynamic database join: the connection, the SQL whose every '?' becomes the IN
 * lists of the collected keys, a template SQL with the same columns that describes the output, the
 * key field (named like the column), the number of keys per IN list and the row limit.
 */
@Step(
		id = "DatabaseJoinDynamic",
		i18nPackageName = "com.sytalin.pentaho.step.databaseJoindynamic",
		name = "DatabaseJoinDynamic.Name",
		description = "DatabaseJoinDynamic.TooltipDesc",
		categoryDescription = "DatabaseJoinDynamic.CategoryName"
		)
public class DatabaseJoinDynamicMeta extends BaseStepMeta implements StepMetaInterface {

	/**
	 * Anchors BaseMessages lookups to this package's message bundle.
	 */
	private static Class<?> PKG = DatabaseJoinDynamicMeta.class;

	private DatabaseMeta databaseMeta;
	private String sql;
	private String templateSQL;
	private String fieldIn;
	/**
	 * Kept as text and not parsed here; the default is "0".
	 */
	private String fieldInLimit;
	/**
	 * The default is 0, and loadXML also falls back to 0 when the tag is absent or not numeric.
	 */
	private int rowLimit;

	// set by the step while it runs: the expanded SQL and the IN expression
	private String query;
	private String sqlFieldIn;

	public DatabaseJoinDynamicMeta() {
		super();
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta transMeta, Trans disp) {
		return new DatabaseJoinDynamic(stepMeta, stepDataInterface, cnr, transMeta, disp);
	}

	public StepDataInterface getStepData() {
		return new DatabaseJoinDynamicData();
	}

	public void setDefault() {
		// With no connection, getFields yields an empty layout and check reports an error.
		databaseMeta = null;
		sql = "";
		templateSQL = "";
		fieldIn = "";
		fieldInLimit = "0";
		rowLimit = 0;
	}

	public DatabaseMeta getDatabaseMeta() {
		return databaseMeta;
	}

	public void setDatabaseMeta(DatabaseMeta databaseMeta) {
		this.databaseMeta = databaseMeta;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getTemplateSQL() {
		return templateSQL;
	}

	public void setTemplateSQL(String templateSQL) {
		this.templateSQL = templateSQL;
	}

	public String getfieldIn() {
		return fieldIn;
	}

	public void setfieldIn(String fieldIn) {
		this.fieldIn = fieldIn;
	}

	public String getFieldInLimit() {
		return fieldInLimit;
	}

	public void setFieldInLimit(String fieldInLimit) {
		this.fieldInLimit = fieldInLimit;
	}

	public int getRowLimit() {
		return rowLimit;
	}

	public void setRowLimit(int rowLimit) {
		this.rowLimit = rowLimit;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getSqlFieldIn() {
		return sqlFieldIn;
	}

	public void setSqlFieldIn(String sqlFieldIn) {
		this.sqlFieldIn = sqlFieldIn;
	}

	@Override
	public Object clone() {
		return super.clone();
	}

	public String getXML() {
		StringBuilder retval = new StringBuilder(300);

		// Only the connection name is written, or an empty text when there is none, so loading
		// needs the matching connection in the transformation's list.
		retval.append("        ").append(XMLHandler.addTagValue("connection", databaseMeta == null ? "" : databaseMeta.getName()));
		retval.append("        ").append(XMLHandler.addTagValue("sql", sql));
		retval.append("        ").append(XMLHandler.addTagValue("template_sql", templateSQL));
		retval.append("        ").append(XMLHandler.addTagValue("field_in", fieldIn));
		retval.append("        ").append(XMLHandler.addTagValue("field_in_limit", fieldInLimit));
		retval.append("        ").append(XMLHandler.addTagValue("rowlimit", rowLimit));

		return retval.toString();
	}

	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
		try {
			// findDatabase matches the stored name against the given connections; a name that
			// matches none leaves databaseMeta null.
			databaseMeta = DatabaseMeta.findDatabase(databases, XMLHandler.getTagValue(stepnode, "connection"));
			sql = XMLHandler.getTagValue(stepnode, "sql");
			templateSQL = XMLHandler.getTagValue(stepnode, "template_sql");
			fieldIn = XMLHandler.getTagValue(stepnode, "field_in");
			fieldInLimit = XMLHandler.getTagValue(stepnode, "field_in_limit");
			// rowLimit is the only setting with a fallback; the other tags give null when absent.
			rowLimit = Const.toInt(XMLHandler.getTagValue(stepnode, "rowlimit"), 0);
		} catch (Exception e) {
			throw new KettleXMLException("Plug-in DatabaseJoinDynamic foi incapaz de ler informações dos steps do XML", e);
		}
	}

	public void saveRep(Repository rep, IMetaStore metaStore, ObjectId id_transformation, ObjectId id_step) throws KettleException {
		try {
			rep.saveStepAttribute(id_transformation, id_step, "connection", databaseMeta == null ? "" : databaseMeta.getName());
			rep.saveStepAttribute(id_transformation, id_step, "sql", sql);
			rep.saveStepAttribute(id_transformation, id_step, "template_sql", templateSQL);
			rep.saveStepAttribute(id_transformation, id_step, "field_in", fieldIn);
			rep.saveStepAttribute(id_transformation, id_step, "field_in_limit", fieldInLimit);
			rep.saveStepAttribute(id_transformation, id_step, "rowlimit", rowLimit);
		} catch (Exception e) {
			throw new KettleException("Impossível salvar step no repositório: " + id_step, e);
		}
	}

	public void readRep(Repository rep, IMetaStore metaStore, ObjectId id_step, List<DatabaseMeta> databases) throws KettleException {
		try {
			databaseMeta = DatabaseMeta.findDatabase(databases, rep.getStepAttributeString(id_step, "connection"));
			sql = rep.getStepAttributeString(id_step, "sql");
			templateSQL = rep.getStepAttributeString(id_step, "template_sql");
			fieldIn = rep.getStepAttributeString(id_step, "field_in");
			fieldInLimit = rep.getStepAttributeString(id_step, "field_in_limit");
			// toIntExact throws if the stored long does not fit an int, and the catch turns that
			// into KettleException.
			rowLimit = Math.toIntExact(rep.getStepAttributeInteger(id_step, "rowlimit"));
		} catch (Exception e) {
			throw new KettleException("Impossível carregar o step do repositório", e);
		}
	}

	/**
	 * The output holds only the query's columns, read from the template SQL, so the input fields
	 * are removed first.
	 */
	public void getFields(RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
		// Fields are removed from the last index down so the indices that remain do not shift;
		// afterwards not one input field is left.
		for (int j = row.size() - 1; j >= 0; j--) {
			row.removeValueMeta(j);
		}
		// Without a connection the layout stays empty instead of failing.
		if (databaseMeta == null) {
			return;
		}
		Database db = new Database(loggingObject, databaseMeta);
		try {
			// Sharing the variables lets connection settings written as ${VARIABLE} resolve with
			// the caller's values before connect.
			db.shareVariablesWith(space);
			db.connect();
			// The template SQL is variable-substituted first; each returned column is tagged with
			// this step's name as its origin.
			RowMetaInterface add = db.getQueryFields(space.environmentSubstitute(templateSQL), false);
			for (int i = 0; i < add.size(); i++) {
				ValueMetaInterface v = add.getValueMeta(i);
				v.setOrigin(name);
				row.addValueMeta(v);
			}
		} catch (KettleException e) {
			throw new KettleStepException(e);
		} finally {
			// Runs also when the query fails, so the connection opened above is always released.
			db.disconnect();
		}
	}

	public void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {
		if (databaseMeta == null) {
			// stepMeta may be null, so the message argument falls back to an empty name.
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "DatabaseJoinDynamic.Init.ConnectionMissing", stepMeta == null ? "" : stepMeta.getName()), stepMeta));
		}
		if (sql == null || sql.length() == 0) {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "DatabaseJoinDynamic.SQLMissing"), stepMeta));
		}
		if (templateSQL == null || templateSQL.length() == 0) {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "DatabaseJoinDynamic.TemplateSQLMissing"), stepMeta));
		}
		// input lists the steps that feed this one; when it is empty there are no rows to join.
		if (input.length > 0) {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_OK, BaseMessages.getString(PKG, "DatabaseJoinDynamic.CheckResult.ReceivingRows.OK"), stepMeta));
		} else {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "DatabaseJoinDynamic.CheckResult.ReceivingRows.ERROR"), stepMeta));
		}
	}

}
