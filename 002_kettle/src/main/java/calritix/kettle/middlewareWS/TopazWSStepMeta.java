package calritix.kettle.middlewareWS;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.encryption.Encr;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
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
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

/**
 * The Class TopazWSStepMeta.
 */
@Step(id = "TopazWSPlugin", name = "TopazWSStep", image = "plugin/icon.png", 
description = "Topaz Middleware WS Plugin", 
categoryDescription = "Acme Middleware")
public class TopazWSStepMeta extends BaseStepMeta implements StepMetaInterface {
	
	/** The class used to look up i18n messages. */
	private static Class<?> PKG = TopazWSStepMeta.class;
	
	/** The server ip. */
	private String serverIP;
	
	/** The server port. */
	private String serverPort;
	
	/** The user. */
	private String user;
	
	/** The password. */
	private String password;
	
	/** The service name. */
	private String serviceName;
	
	/** The field name. */
	private String[] fieldName;
	
	/** The field type. */
	private int[] fieldType;
	
	/** The field value. */
	private String[] fieldValue;
	
	/** The look field name. */
	private String[] lookFieldName;
	
	/** The output field name. */
	private String[] outputFieldName;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.pentaho.di.trans.step.BaseStepMeta#getFields(org.pentaho.di.core.row
	 * .RowMetaInterface, java.lang.String,
	 * org.pentaho.di.core.row.RowMetaInterface[],
	 * org.pentaho.di.trans.step.StepMeta,
	 * org.pentaho.di.core.variables.VariableSpace)
	 */
	public void getFields(RowMetaInterface r, String origin,
			RowMetaInterface[] info, StepMeta nextStep, VariableSpace space) {
		// Appends one string field per lookup name, named by the outputFieldName at the same
		// index, so both arrays must have the same length. The step writes lookup i at inputSize +
		// i, so this order fixes the output layout.
		for (int i = 0; i < lookFieldName.length; i++) {
			ValueMetaInterface valueMeta = new ValueMeta(lookFieldName[i]);
			valueMeta.setName(outputFieldName[i]);
			valueMeta.setType(ValueMetaInterface.TYPE_STRING);
			valueMeta.setOrigin(origin);
			r.addValueMeta(valueMeta);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		// The inherited clone would share the arrays. Each one is reallocated and filled element
		// by element so the copy can change independently of this one.
		TopazWSStepMeta retval = (TopazWSStepMeta) super.clone();
		// fieldType and fieldValue are read at every fieldName index, so they must be at least as
		// long as fieldName.
		int nrFields = fieldName.length;
		retval.allocateInput(nrFields);
		for (int i = 0; i < nrFields; i++) {
			retval.fieldName[i] = fieldName[i];
			retval.fieldType[i] = fieldType[i];
			retval.fieldValue[i] = fieldValue[i];
		}
		int nrOutputFields = lookFieldName.length;
		retval.allocateOutput(nrOutputFields);
		for (int i = 0; i < nrOutputFields; i++) {
			retval.lookFieldName[i] = lookFieldName[i];
			retval.outputFieldName[i] = outputFieldName[i];
		}
		return retval;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pentaho.di.trans.step.BaseStepMeta#getXML()
	 */
	public String getXML() throws KettleValueException {
		// The tag names written here must match those read by loadXML: ip, port, user, pass and
		// service, then one sent block per input field and one lookup block per output field.
		StringBuffer retval = new StringBuffer(150);
		retval.append("    ").append(XMLHandler.addTagValue("ip", serverIP));
		retval.append("    ").append(
				XMLHandler.addTagValue("port", serverPort));
		retval.append("    ").append(XMLHandler.addTagValue("user", user));
		// The password is stored encrypted unless it is a variable reference, which is kept as
		// written so it can be resolved at run time.
		retval.append("    ").append(
				XMLHandler.addTagValue("pass", Encr
						.encryptPasswordIfNotUsingVariables(password)));
		retval.append("    ").append(
				XMLHandler.addTagValue("service", serviceName));

		for (int i = 0; i < fieldName.length; i++) {
			retval.append("      <sent>").append(Const.CR);
			retval.append("        ").append(
					XMLHandler.addTagValue("fieldName", fieldName[i]));
			retval.append("        ").append(
					XMLHandler.addTagValue("fieldType", ValueMeta
							.getTypeDesc(fieldType[i])));
			retval.append("        ").append(
					XMLHandler.addTagValue("fieldValue", fieldValue[i]));
			retval.append("      </sent>").append(Const.CR);
		}

		for (int i = 0; i < lookFieldName.length; i++) {
			retval.append("      <lookup>").append(Const.CR);
			retval.append("        ").append(
					XMLHandler.addTagValue("lookFieldName", lookFieldName[i]));
			retval.append("        ").append(
					XMLHandler
							.addTagValue("outputFieldName", outputFieldName[i]));
			retval.append("      </lookup>").append(Const.CR);
		}
		return retval.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.pentaho.di.trans.step.BaseStepMeta#loadXML(org.w3c.dom.Node, java
	 * .util.List, java.util.Map)
	 */
	public void loadXML(Node stepnode, List<DatabaseMeta> databases,
			Map<String, Counter> counters) throws KettleXMLException {
		try {
			serverIP = XMLHandler.getTagValue(stepnode, "ip");
			serverPort = XMLHandler.getTagValue(stepnode, "port");
			user = XMLHandler.getTagValue(stepnode, "user");
			// Accepts both encrypted and plain passwords, matching what getXML and saveRep write.
			password = Encr.decryptPasswordOptionallyEncrypted(XMLHandler
					.getTagValue(stepnode, "pass"));
			serviceName = XMLHandler.getTagValue(stepnode, "service");

			// The arrays are sized from the count of sent and lookup blocks, so a missing section
			// gives empty arrays rather than null.
			int nrFields = XMLHandler.countNodes(stepnode, "sent");
			allocateInput(nrFields);

			for (int i = 0; i < nrFields; i++) {
				Node knode = XMLHandler.getSubNodeByNr(stepnode, "sent", i);
				fieldName[i] = XMLHandler.getTagValue(knode, "fieldName");
				fieldType[i] = ValueMeta.getType(XMLHandler.getTagValue(knode,
						"fieldType"));
				fieldValue[i] = XMLHandler.getTagValue(knode, "fieldValue");
				// A negative type code falls back to String.
				if (fieldType[i] < 0) {
					fieldType[i] = ValueMetaInterface.TYPE_STRING;
				}
			}

			int nrOutputFields = XMLHandler.countNodes(stepnode, "lookup");
			allocateOutput(nrOutputFields);

			for (int i = 0; i < nrOutputFields; i++) {
				Node knode = XMLHandler.getSubNodeByNr(stepnode, "lookup", i);
				lookFieldName[i] = XMLHandler.getTagValue(knode,
						"lookFieldName");
				outputFieldName[i] = XMLHandler.getTagValue(knode,
						"outputFieldName");
			}
		} catch (Exception e) {
			// Any failure while reading, including a bad sub-node, is reported as a single
			// KettleXMLException with the cause attached.
			throw new KettleXMLException(
					"Template Plugin Unable to read step info from XML node", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.pentaho.di.trans.step.BaseStepMeta#readRep(org.pentaho.di.repository
	 * .Repository, org.pentaho.di.repository.ObjectId, java.util.List,
	 * java.util.Map)
	 */
	public void readRep(Repository rep, ObjectId id_step,
			List<DatabaseMeta> databases, Map<String, Counter> counters)
			throws KettleException {
		try {
			serverIP = rep.getStepAttributeString(id_step, "ip");
			serverPort = rep.getStepAttributeString(id_step, "port");
			user = rep.getStepAttributeString(id_step, "user");
			password = Encr.decryptPasswordOptionallyEncrypted(rep
					.getStepAttributeString(id_step, "pass"));
			serviceName = rep.getStepAttributeString(id_step, "service");

			// The count of indexed sent_fieldname attributes sets the input size. The other sent_
			// attributes are read at the same indexes that saveRep wrote them to.
			int nrFields = rep.countNrStepAttributes(id_step, "sent_fieldname");

			allocateInput(nrFields);

			for (int i = 0; i < nrFields; i++) {
				fieldName[i] = rep.getStepAttributeString(id_step, i,
						"sent_fieldname");
				fieldType[i] = ValueMeta.getType(rep.getStepAttributeString(
						id_step, i, "sent_fieldtype"));
				fieldValue[i] = rep.getStepAttributeString(id_step, i,
						"sent_fieldvalue");
			}

			// The count of lookup_fieldname attributes sets the lookup size, and
			// lookup_outputfieldname is read at the same indexes.
			int nrOutputFields = rep.countNrStepAttributes(id_step,
					"lookup_fieldname");

			allocateOutput(nrOutputFields);

			for (int i = 0; i < nrOutputFields; i++) {
				lookFieldName[i] = rep.getStepAttributeString(id_step, i,
						"lookup_fieldname");
				outputFieldName[i] = rep.getStepAttributeString(id_step, i,
						"lookup_outputfieldname");
			}
		} catch (Exception e) {
			throw new KettleException(
					BaseMessages.getString(PKG,
							"TopazWSPlugin.Exception.UnexpectedErrorInReadingStepInfo"),
					e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.pentaho.di.trans.step.BaseStepMeta#saveRep(org.pentaho.di.repository
	 * .Repository, org.pentaho.di.repository.ObjectId,
	 * org.pentaho.di.repository.ObjectId)
	 */
	public void saveRep(Repository rep, ObjectId id_transformation,
			ObjectId id_step) throws KettleException {
		try {
			rep.saveStepAttribute(id_transformation, id_step, "ip", serverIP);
			rep.saveStepAttribute(id_transformation, id_step, "port",
					serverPort);
			rep.saveStepAttribute(id_transformation, id_step, "user", user);
			rep.saveStepAttribute(id_transformation, id_step, "pass",
					Encr.encryptPasswordIfNotUsingVariables(password));
			rep
					.saveStepAttribute(id_transformation, id_step, "service",
							serviceName);

			// Each attribute is saved per index under the keys that readRep counts and reads.
			// sent_fieldname and lookup_fieldname must be written for every index, or reloading
			// drops entries.
			for (int i = 0; i < fieldName.length; i++) {
				rep.saveStepAttribute(id_transformation, id_step, i,
						"sent_fieldname", fieldName[i]);
				rep.saveStepAttribute(id_transformation, id_step, i,
						"sent_fieldtype", ValueMeta.getTypeDesc(fieldType[i]));
				rep.saveStepAttribute(id_transformation, id_step, i,
						"sent_fieldvalue", fieldValue[i]);
			}

			for (int i = 0; i < lookFieldName.length; i++) {
				rep.saveStepAttribute(id_transformation, id_step, i,
						"lookup_fieldname", lookFieldName[i]);
				rep.saveStepAttribute(id_transformation, id_step, i,
						"lookup_outputfieldname", outputFieldName[i]);
			}
		} catch (Exception e) {
			throw new KettleException(
					BaseMessages
							.getString(PKG,
									"TopazWSPlugin.Exception.UnableToSaveStepInfoToRepository")
							+ id_step, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pentaho.di.trans.step.BaseStepMeta#check(java.util.List,
	 * org.pentaho.di.trans.TransMeta, org.pentaho.di.trans.step.StepMeta,
	 * org.pentaho.di.core.row.RowMetaInterface, java.lang.String[],
	 * java.lang.String[], org.pentaho.di.core.row.RowMetaInterface)
	 */
	public void check(List<CheckResultInterface> remarks, TransMeta transmeta,
			StepMeta stepMeta, RowMetaInterface prev, String input[],
			String output[], RowMetaInterface info) {
		CheckResult cr;
		// An OK remark when the step has incoming hops, and an error otherwise.
		if (input.length > 0) {
			cr = new CheckResult(CheckResult.TYPE_RESULT_OK,
					BaseMessages.getString(PKG,
							"TopazWSPlugin.Check.StepIsReceivingInfoFromOtherSteps"),
					stepMeta);
			remarks.add(cr);
		} else {
			cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					BaseMessages.getString(PKG,
							"TopazWSPlugin.Check.NoInputReceivedFromOtherSteps"),
					stepMeta);
			remarks.add(cr);
		}

		// Field checks need the incoming row layout. When no incoming fields are known, a single
		// error is reported instead.
		if (prev != null && prev.size() > 0) {
			boolean first = true;
			String error_message = "";
			boolean error_found = false;

			// Each configured fieldValue (the stream field the step reads) missing from the incoming
			// fields is listed on its own tab-indented line. The heading above the list is added only once.
			for (int i = 0; i < fieldName.length; i++) {
				ValueMetaInterface v = prev.searchValueMeta(fieldValue[i]);

				if (v == null) {
					if (first) {
						first = false;
						error_message += BaseMessages
								.getString(
										PKG,
										"TopazWSPlugin.Check.MissingFieldsNotFoundInInput")
								+ Const.CR;
					}
					error_found = true;
					error_message += "\t\t" + fieldValue[i] + Const.CR;
				}
			}

			if (error_found) {
				cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
						error_message, stepMeta);
			} else {
				cr = new CheckResult(CheckResult.TYPE_RESULT_OK,
						BaseMessages.getString(PKG,
								"TopazWSPlugin.Check.AllFieldsFoundInInput"),
						stepMeta);
			}
			remarks.add(cr);
		} else {
			String error_message = BaseMessages.getString(PKG,
					"TopazWSPlugin.Check.CouldNotReadFromPreviousSteps")
					+ Const.CR;
			cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					error_message, stepMeta);
			remarks.add(cr);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.pentaho.di.trans.step.BaseStepMeta#getDialog(org.eclipse.swt.widgets
	 * .Shell, org.pentaho.di.trans.step.StepMetaInterface,
	 * org.pentaho.di.trans.TransMeta, java.lang.String)
	 */
	public StepDialogInterface getDialog(Shell shell,
			StepMetaInterface meta, TransMeta transMeta, String name) {
		return new TopazWSStepDialog(shell, meta, transMeta, name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.pentaho.di.trans.step.BaseStepMeta#getStep(org.pentaho.di.trans.step
	 * .StepMeta, org.pentaho.di.trans.step.StepDataInterface, int,
	 * org.pentaho.di.trans.TransMeta, org.pentaho.di.trans.Trans)
	 */
	public StepInterface getStep(StepMeta stepMeta,
			StepDataInterface stepDataInterface, int cnr, TransMeta transMeta,
			Trans disp) {
		return new TopazWSStep(stepMeta, stepDataInterface, cnr, transMeta, disp);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pentaho.di.trans.step.BaseStepMeta#getStepData()
	 */
	public StepDataInterface getStepData() {
		return new TopazWSStepData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pentaho.di.trans.step.BaseStepMeta#setDefault()
	 */
	public void setDefault() {
		// Defaults are no input fields and four lookups that map response elements to output
		// fields. "status" and "STATUS" are two separate lookups with different output fields.
		this.serverIP = "localhost";
		this.serverPort = "8280";
		this.user = "WSUSER";
		this.password = "<password>";
		this.serviceName = "HB_";

		allocateInput(0);

		allocateOutput(4);

		lookFieldName[0] = "error";
		outputFieldName[0] = "MENSAJE_ERROR";
		lookFieldName[1] = "errorCode";
		outputFieldName[1] = "CODIGO_ERROR";
		lookFieldName[2] = "status";
		outputFieldName[2] = "STATUS_SERVICIO";
		lookFieldName[3] = "STATUS";
		outputFieldName[3] = "STATUS_EJECUCION";
	}

	/**
	 * Allocate input.
	 *
	 * @param nrkeys
	 *            the nrkeys
	 */
	public void allocateInput(int nrkeys) {
		// The three input arrays are always reallocated together, so they share one length. Their
		// previous contents are discarded.
		fieldName = new String[nrkeys];
		fieldType = new int[nrkeys];
		fieldValue = new String[nrkeys];
	}

	/**
	 * Allocate output.
	 *
	 * @param nrkeys
	 *            the nrkeys
	 */
	public void allocateOutput(int nrkeys) {
		// Both lookup arrays are reallocated together, so they share one length. Their previous
		// contents are discarded.
		lookFieldName = new String[nrkeys];
		outputFieldName = new String[nrkeys];
	}

	/**
	 * Gets the field name.
	 *
	 * @return the field name
	 */
	public String[] getFieldName() {
		// Returns the live array, not a copy, so changes made through it alter this meta.
		return fieldName;
	}

	/**
	 * Sets the field name.
	 *
	 * @param fieldName
	 *            the new field name
	 */
	public void setFieldName(String[] fieldName) {
		// Replaces only fieldName. Callers must keep fieldType and fieldValue the same length.
		this.fieldName = fieldName;
	}

	/**
	 * Gets the field type.
	 *
	 * @return the field type
	 */
	public int[] getFieldType() {
		return fieldType;
	}

	/**
	 * Sets the field type.
	 *
	 * @param fieldType
	 *            the new field type
	 */
	public void setFieldType(int[] fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * Gets the field value.
	 *
	 * @return the field value
	 */
	public String[] getFieldValue() {
		return fieldValue;
	}

	/**
	 * Sets the field value.
	 *
	 * @param fieldValue
	 *            the new field value
	 */
	public void setFieldValue(String[] fieldValue) {
		this.fieldValue = fieldValue;
	}

	/**
	 * Gets the look field name.
	 *
	 * @return the look field name
	 */
	public String[] getLookFieldName() {
		return lookFieldName;
	}

	/**
	 * Sets the look field name.
	 *
	 * @param lookFieldName
	 *            the new look field name
	 */
	public void setLookFieldName(String[] lookFieldName) {
		// Must stay parallel to outputFieldName, because getFields and the step both index the two
		// arrays by position.
		this.lookFieldName = lookFieldName;
	}

	/**
	 * Gets the output field name.
	 *
	 * @return the output field name
	 */
	public String[] getOutputFieldName() {
		return outputFieldName;
	}

	/**
	 * Sets the output field name.
	 *
	 * @param outputFieldName
	 *            the new output field name
	 */
	public void setOutputFieldName(String[] outputFieldName) {
		this.outputFieldName = outputFieldName;
	}

	/**
	 * Gets the server ip.
	 *
	 * @return the server ip
	 */
	public String getServerIP() {
		return serverIP;
	}

	/**
	 * Sets the server ip.
	 *
	 * @param serverIP
	 *            the new server ip
	 */
	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	/**
	 * Gets the server port.
	 *
	 * @return the server port
	 */
	public String getServerPort() {
		return serverPort;
	}

	/**
	 * Sets the server port.
	 *
	 * @param serverPort
	 *            the new server port
	 */
	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * Gets the user.
	 *
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Sets the user.
	 *
	 * @param user
	 *            the new user
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Gets the password.
	 *
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password.
	 *
	 * @param password
	 *            the new password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Gets the service name.
	 *
	 * @return the service name
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Sets the service name.
	 *
	 * @param serviceName
	 *            the new service name
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

}
