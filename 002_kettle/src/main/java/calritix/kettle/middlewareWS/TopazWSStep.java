/*
 * Calls a web service once per input row and appends values read from its XML reply to that row.
 * On the first row it builds the output layout and resolves the connection settings into the step
 * data. Each row then gets a fresh SOAP request built from configured stream fields, credentials
 * and service name. The request is posted to the resolved address, and the reply is parsed. Each
 * configured lookup element is read from the reply, converted, and written after the input fields
 * before the row is passed on.
 */
package calritix.kettle.middlewareWS;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.xml.sax.SAXException;

import calritix.kettle.middlewareException.exceptions.KettleTopazWSException;
import calritix.kettle.middlewareWS.HTTPRequest.HTTPCallTopazWS;
import calritix.kettle.middlewareWS.HTTPRequest.HTTPCallTopazWSImp;
import calritix.kettle.middlewareWS.XMLGenerator.XMLSoapRequest;
import calritix.kettle.middlewareWS.XMLInterpreter.XMLInterpreter;
import calritix.kettle.middlewareWS.XMLInterpreter.XMLInterpreterImp;

/**
 * The Class TopazWSStep.
 */
public class TopazWSStep extends BaseStep implements StepInterface {

	/** The data. */
	private TopazWSStepData data;

	/** The meta. */
	private TopazWSStepMeta meta;

	/** The soap request. */
	private XMLSoapRequest soapRequest;

	/** The response from service. */
	private String responseFromService;

	/** The http ws call. */
	private HTTPCallTopazWS httpWSCall;

	/** The xml interpreter. */
	private XMLInterpreter xmlInterpreter;

	/** The look values. */
	private String[] lookValues;

	/**
	 * Instantiates a new topaz ws step.
	 *
	 * @param stepMeta
	 *            the step meta
	 * @param stepDataInterface
	 *            the step data interface
	 * @param copyNr
	 *            the copy nr
	 * @param transMeta
	 *            the trans meta
	 * @param trans
	 *            the trans
	 */
	public TopazWSStep(StepMeta stepMeta, StepDataInterface stepDataInterface,
			int copyNr, TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.pentaho.di.trans.step.BaseStep#processRow(org.pentaho.di.trans.step.
	 * StepMetaInterface, org.pentaho.di.trans.step.StepDataInterface)
	 */
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi)
			throws KettleException {
		meta = (TopazWSStepMeta) smi;
		data = (TopazWSStepData) sdi;
		Object[] row = getRow();

		// A null row means the upstream steps are finished: signal downstream completion and
		// return false so the step loop stops.
		if (row == null) {
			setOutputDone();
			return false;
		}
		// The first-row setup runs once, because every later row reuses the layout and settings it
		// stores in data.
		if (first) {
			first = false;
			data.inputSize = getInputRowMeta().size();
			data.outputRowMeta = getInputRowMeta().clone();
			// getFields appends one string field per lookup entry after the input fields.
			meta.getFields(data.outputRowMeta, getStepname(), null, null, this);
			data.conversionMeta = new ValueMetaInterface[meta.getLookFieldName().length];
			// Variables in the connection settings are resolved once here, so a change to a
			// variable during the run has no effect on later rows.
			data.ip = environmentSubstitute(meta.getServerIP());
			data.port = environmentSubstitute(meta.getServerPort());
			data.user = environmentSubstitute(meta.getUser());
			data.pass = environmentSubstitute(meta.getPassword());
			data.service = environmentSubstitute(meta.getServiceName());

			for (int i = 0; i < meta.getLookFieldName().length; i++) {
				// Lookup i sits at inputSize + i; with 3 input fields, lookup 0 is output index 3.
				ValueMetaInterface returnMeta = data.outputRowMeta.getValueMeta(i
						+ data.inputSize);
				ValueMetaInterface conversionMeta = returnMeta.clone();
				conversionMeta.setType(ValueMetaInterface.TYPE_STRING);
				data.conversionMeta[i] = conversionMeta;
			}
		}

		soapRequest = new XMLSoapRequest();
		for (int i = 0; i < meta.getFieldName().length; i++) {
			// The stream field named by fieldValue is located by name; input fields keep their
			// positions in outputRowMeta, so the index also addresses the incoming row.
			int fieldIndex = data.outputRowMeta.indexOfValue(meta
					.getFieldValue()[i]);
			if (fieldIndex < 0) {
				throw new KettleException("I didn't get a field with name: '"
						+ meta.getFieldValue()[i] + "'");
			}
			Object value = row[fieldIndex];
			logBasic(meta.getFieldName()[i], value);
			// fieldName is the name sent in the request, paired with the current row's value.
			soapRequest.addInputField(meta.getFieldName()[i], value);
		}

		soapRequest.addAuthenticationData(data.user, data.pass);
		soapRequest.addServiceNameData(data.service);

		try {
			// A new client is created for every row from the resolved ip and port; a bad address
			// aborts the step.
			httpWSCall = new HTTPCallTopazWSImp(data.ip, data.port);
		} catch (MalformedURLException e) {
			throw new KettleTopazWSException("Bad service address", e);
		}

		try {
			httpWSCall.callHTTPService(soapRequest.returnFormedXML());
		} catch (IOException e) {
			throw new KettleTopazWSException("Service call failed", e);
		}

		// The reply is read only after the call returns, and it is logged in full.
		responseFromService = httpWSCall.returnXMLResponse();
		logBasic(responseFromService);

		// get desired data from WS response. A reply that cannot be read fails the step: the
		// interpreter of the previous row would otherwise give this row its values.
		try {
			xmlInterpreter = new XMLInterpreterImp(responseFromService);
		} catch (ParserConfigurationException e) {
			throw new KettleTopazWSException("Unreadable service response", e);
		} catch (SAXException e) {
			throw new KettleTopazWSException("Unreadable service response", e);
		} catch (IOException e) {
			throw new KettleTopazWSException("Unreadable service response", e);
		}
		// A new array is made for each row so that no value from the previous reply is carried
		// over.
		lookValues = new String[meta.getLookFieldName().length];

		for (int i = 0; i < meta.getLookFieldName().length; i++) {
			lookValues[i] = xmlInterpreter.returnElementFromXML(meta
					.getLookFieldName()[i]);
		}

		// The row is grown to the output width; the input values stay in place and the new slots
		// are filled below.
		Object[] outputRow = RowDataUtil.resizeArray(row,
				data.outputRowMeta.size());

		int outi = data.inputSize;
		for (int i = 0; i < meta.getLookFieldName().length; i++) {
			String value = lookValues[i];
			// A lookup element absent from the reply takes its default when defaultObjects is set,
			// else null.
			if (value == null) {
				outputRow[outi] = data.defaultObjects != null ? data.defaultObjects[i] : null;
			} else {
				ValueMetaInterface returnMeta = data.outputRowMeta.getValueMeta((i
						+ data.inputSize));
				ValueMetaInterface conversionMeta = returnMeta.clone();
				conversionMeta.setType(ValueMetaInterface.TYPE_STRING);
				data.conversionMeta[i] = conversionMeta;
				// The reply text is converted from a string view of the field to the field's
				// declared type; getFields declares these fields as strings.
				outputRow[outi] = data.outputRowMeta.getValueMeta(outi)
						.convertData(conversionMeta, value);
			}
			outi++;
		}

		putRow(data.outputRowMeta, outputRow);

		// Progress is logged only at the feedback interval that checkFeedback reports.
		if (checkFeedback(getLinesRead()))
			if (log.isBasic())
				logBasic("Linenr " + getLinesRead());

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.pentaho.di.trans.step.BaseStep#init(org.pentaho.di.trans.step.
	 * StepMetaInterface, org.pentaho.di.trans.step.StepDataInterface)
	 */
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (TopazWSStepMeta) smi;
		data = (TopazWSStepData) sdi;
		return super.init(smi, sdi);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.pentaho.di.trans.step.BaseStep#dispose(org.pentaho.di.trans.step.
	 * StepMetaInterface, org.pentaho.di.trans.step.StepDataInterface)
	 */
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (TopazWSStepMeta) smi;
		data = (TopazWSStepData) sdi;
		super.dispose(smi, sdi);
	}

}
