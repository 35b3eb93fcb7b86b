/*
 * Holds the step's settings: output field name, table, environment and a full-load flag. It stores
 * them in transformation XML or a repository and reads them back. It also creates the runtime
 * step, its data object and its dialog. getFields defines the output layout that JsonForBDD uses
 * to place each JSON fragment. tabela, environment and check feed the JSON header written for the
 * first row.
 */
package com.sytalin.pentaho.step.jsonforbdd;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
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

@Step(
		id = "JsonForBDD",
		image = "jsonforbdd.png",
		i18nPackageName = "com.sytalin.pentaho.step.jsonforbdd",
		name = "JsonForBDD.Name",
		description = "JsonForBDD.TooltipDesc",
		categoryDescription = "JsonForBDD.CategoryName"
		)
public class JsonForBDDMeta extends BaseStepMeta implements StepMetaInterface{

	// package para arquivo de propriedades
	private static Class<?> PKG = JsonForBDDMeta.class;

	/**
	 * Name of the single string field that receives each JSON fragment.
	 */
	private String outputField;
	private String tabela;
	private String environment;
	/**
	 * Full-load flag stored as 1 or 0 and copied into the header's full_load value.
	 */
	private int check;
	
	public JsonForBDDMeta() {
		super();
		log = KettleLogStore.getLogChannelInterfaceFactory().create(this);
	}

	public StepDialogInterface getDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String name) {
		return new JsonForBDDDialog(shell, meta, transMeta, name);
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta transMeta, Trans disp) {
		return new JsonForBDD(stepMeta, stepDataInterface, cnr, transMeta, disp);
	}

	public StepDataInterface getStepData() {
		return new JsonForBDDData();
	}

	/**
	 * Defaults for a new step: full load on, and placeholder texts for the field, table and
	 * environment.
	 */
	public void setDefault() {
		outputField = "outputField";
		tabela = "tabela";
		environment = "environment";
		check = 1;
	}
	
	public String getOutputField() {
		return outputField;
	}
	
	public void setOutputField(String outputField) {
		this.outputField = outputField;
	}
	
	public String getTabela() {
		return tabela;
	}
	
	public void setTabela(String tabela) {
		this.tabela = tabela;
	}
	
	public int getCheck() {
		return check;
	}
	
	public void setCheck(int check) {
		this.check = check;
	}

	public String getEnvironment() {
		return environment;
	}
	
	public void setEnvironment(String environment) {
		this.environment = environment;
	}
	
	@Override
	public Object clone() {
		return super.clone();
	}

	/**
	 * Each setting becomes its own tag, and check is written as a number; loadXML reads the same
	 * tag names back.
	 */
	public String getXML() throws KettleValueException {
		StringBuilder retval = new StringBuilder(300);
		
		retval.append("        ").append(XMLHandler.addTagValue("outputField", outputField));
		retval.append("        ").append(XMLHandler.addTagValue("tabela", tabela));
		retval.append("        ").append(XMLHandler.addTagValue("environment", environment));
		retval.append("        ").append(XMLHandler.addTagValue("check", check));

		return retval.toString();
	}

	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
		try {
			setOutputField(XMLHandler.getNodeValue(XMLHandler.getSubNode(stepnode, "outputField")));
			setTabela(XMLHandler.getNodeValue(XMLHandler.getSubNode(stepnode, "tabela")));
			setEnvironment(XMLHandler.getNodeValue(XMLHandler.getSubNode(stepnode, "environment")));
			String CHECK =
					XMLHandler.getNodeValue(XMLHandler.getSubNode(stepnode, "check"));
			// Only the exact text "1" turns the flag on; a missing tag or any other value gives 0.
			if(String.valueOf(1).equals(CHECK)){				
				setCheck(1);
			}else {
				setCheck(0);
			}
			
		} catch(Exception e) {
			// Any read failure, including a missing sub-node, is rethrown as a single XML
			// exception.
			throw new KettleXMLException("Plug-in JsonForBDD foi incapaz de ler informações dos steps do XML", e);
		}
	}

	public void saveRep(Repository rep, IMetaStore metaStore, ObjectId id_transformation, ObjectId id_step) throws KettleException {
		try {
			rep.saveStepAttribute(id_transformation, id_step, "outputField", outputField);
			rep.saveStepAttribute(id_transformation, id_step, "tabela", tabela);
			rep.saveStepAttribute(id_transformation, id_step, "environment", environment);
			rep.saveStepAttribute(id_transformation, id_step, "check", check);
		} catch (Exception e) {
			throw new KettleException("Impossível salvar step no repositório: " + id_step, e);
		}
	}

	public void readRep(Repository rep, IMetaStore metaStore, ObjectId id_step, List<DatabaseMeta> databases) throws KettleException {
		try {
			outputField = rep.getStepAttributeString(id_step, "outputField");
			tabela = rep.getStepAttributeString(id_step, "tabela");
			environment = rep.getStepAttributeString(id_step, "environment");
			// The repository returns a long; toIntExact throws when the value does not fit in an
			// int, and that error surfaces as the KettleException below.
			check = Math.toIntExact(rep.getStepAttributeInteger(id_step, "check"));
			
		} catch (Exception e) {
			throw new KettleException("Impossível carregar o step do repositório", e);
		}
	}
	
	/**
	 * Works on the row metadata passed in, changing it in place. Walking from the last index down
	 * means each removal only shifts positions already visited. Example: input [id, nome] with
	 * outputField "json" ends as [json]. If the input already contains a field named "json", it is
	 * kept and a second "json" is appended, so the fragment index becomes 1.
	 */
	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
	int tamanhoLinha = inputRowMeta.size();
	// Remove da linha todas as colunas, exceto a coluna de saida
	for(int j=tamanhoLinha-1;j>=0;j--) {
		// A null outputField matches no name, so every column is removed.
		if(!(inputRowMeta.getFieldNames()[j].equals(this.outputField)))
			inputRowMeta.removeValueMeta(j);
	}
	// With no input columns, no output field is added.
	if(tamanhoLinha!=0) {
		try {
			ValueMetaInterface v = ValueMetaFactory.createValueMeta(this.outputField, ValueMetaInterface.TYPE_STRING);
			v.setOrigin(name);
			inputRowMeta.addValueMeta(v);
			} catch(KettlePluginException e) {
				throw new KettleStepException(e);
			}
	}
}
	
	public void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {
		CheckResult cr;
		// Passes when at least one step feeds this one, and reports an error otherwise.
		if (input.length > 0) {
			cr = new CheckResult(CheckResult.TYPE_RESULT_OK, BaseMessages.getString(PKG, "JsonForBDD.CheckResult.ReceivingRows.OK"), stepMeta);
			remarks.add(cr);
		}
		else {
			cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "JsonForBDD.CheckResult.ReceivingRows.ERROR"), stepMeta);
			remarks.add(cr);
		}
	}
	
	//Metodo para escrever texto no arquivo de log
	public void logBasic(String message)
	{
	// Writes through the log channel created in the constructor.
	log.logBasic(message);
	}

}
