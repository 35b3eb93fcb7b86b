/*
 * Holds the REST call's settings and moves them between memory, transformation XML and a
 * repository, using the same attribute names in both formats. Header names and fields are two
 * parallel arrays sized together by allocate, which every loader calls before filling them by
 * position. getFields declares the two output fields the step appends, check reports on the
 * settings, and getStep and getStepData create the runtime objects for each step copy. clone
 * copies the header arrays so a copy can be edited on its own.
 */
package com.sytalin.pentaho.step.restoauth;

import java.util.List;

import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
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
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Settings of the OAuth 1.0 signed REST call. URL, the four credentials and the header values each
 * hold an input field name or, when no input field has that name, the value itself. The body is
 * always an input field. The response body and the status code are appended to every row, in that
 * order.
 */
@Step(
		id = "RestOAuth",
		i18nPackageName = "com.sytalin.pentaho.step.restoauth",
		name = "RestOAuth.Name",
		description = "RestOAuth.TooltipDesc",
		categoryDescription = "RestOAuth.CategoryName"
		)
public class RestOAuthMeta extends BaseStepMeta implements StepMetaInterface {

	/**
	 * Class whose package supplies the messages used by check.
	 */
	private static Class<?> PKG = RestOAuthMeta.class;

	/**
	 * Index 0, GET, is the default method.
	 */
	public static final String[] HTTP_METHODS = new String[] { "GET", "POST", "PUT", "DELETE" };

	/**
	 * Index 0, HMAC-SHA1, is the default signature method.
	 */
	public static final String[] SIGNATURE_METHODS = new String[] { "HMAC-SHA1", "PLAINTEXT" };

	private String url;
	private String method;
	private String signatureMethod;
	private String body;

	private String consumerKey;
	private String consumerSecret;
	private String accessToken;
	private String tokenSecret;

	/**
	 * Parallel to headerField: entry i of each describes the same header. getXML, saveRep and
	 * clone read headerField at every index of headerName, so both arrays must have the same
	 * length.
	 */
	private String[] headerName;
	private String[] headerField;

	private String fieldName;
	private String resultCodeFieldName;

	/**
	 * Fields stay null until setDefault or a load fills them.
	 */
	public RestOAuthMeta() {
		super();
	}

	/** POST and PUT send a body; GET and DELETE do not. */
	public static boolean isActiveBody(String method) {
		// Matching is exact and case-sensitive: "post" or null gives false.
		return "POST".equals(method) || "PUT".equals(method);
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta transMeta, Trans disp) {
		// A new step object for each copy the transformation runs.
		return new RestOAuth(stepMeta, stepDataInterface, cnr, transMeta, disp);
	}

	public StepDataInterface getStepData() {
		return new RestOAuthData();
	}

	/**
	 * allocate(0) leaves empty header arrays rather than null ones, so clone, getXML and saveRep
	 * can loop over them.
	 */
	public void setDefault() {
		url = "";
		method = HTTP_METHODS[0];
		signatureMethod = SIGNATURE_METHODS[0];
		body = "";
		consumerKey = "";
		consumerSecret = "";
		accessToken = "";
		tokenSecret = "";
		allocate(0);
		fieldName = "result";
		resultCodeFieldName = "resultCode";
	}

	/**
	 * Replaces both arrays with new null-filled ones of the given size; entries held before are
	 * dropped.
	 */
	public void allocate(int nrheaders) {
		headerName = new String[nrheaders];
		headerField = new String[nrheaders];
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getSignatureMethod() {
		return signatureMethod;
	}

	public void setSignatureMethod(String signatureMethod) {
		this.signatureMethod = signatureMethod;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public String[] getHeaderName() {
		return headerName;
	}

	public void setHeaderName(String[] headerName) {
		this.headerName = headerName;
	}

	public String[] getHeaderField() {
		return headerField;
	}

	public void setHeaderField(String[] headerField) {
		this.headerField = headerField;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getResultCodeFieldName() {
		return resultCodeFieldName;
	}

	public void setResultCodeFieldName(String resultCodeFieldName) {
		this.resultCodeFieldName = resultCodeFieldName;
	}

	@Override
	public Object clone() {
		// super.clone copies field references, so the header arrays are reallocated and copied to
		// keep the two metas' arrays apart.
		RestOAuthMeta retval = (RestOAuthMeta) super.clone();
		int nrheaders = headerName.length;
		retval.allocate(nrheaders);
		System.arraycopy(headerName, 0, retval.headerName, 0, nrheaders);
		System.arraycopy(headerField, 0, retval.headerField, 0, nrheaders);
		return retval;
	}

	public String getXML() {
		StringBuilder retval = new StringBuilder(500);

		// Each tag here is followed by a line break; tag names must match those read by loadXML
		// and readRep.
		retval.append("        ").append(XMLHandler.addTagValue("url", url));
		retval.append("        ").append(XMLHandler.addTagValue("method", method));
		retval.append("        ").append(XMLHandler.addTagValue("signature_method", signatureMethod));
		retval.append("        ").append(XMLHandler.addTagValue("body", body));
		retval.append("        ").append(XMLHandler.addTagValue("consumer_key", consumerKey));
		retval.append("        ").append(XMLHandler.addTagValue("consumer_secret", consumerSecret));
		retval.append("        ").append(XMLHandler.addTagValue("access_token", accessToken));
		retval.append("        ").append(XMLHandler.addTagValue("token_secret", tokenSecret));
		retval.append("        <headers>").append(System.lineSeparator());
		for (int i = 0; i < headerName.length; i++) {
			retval.append("          <header>");
			// false suppresses the line break, so each header element is written on one line.
			retval.append(XMLHandler.addTagValue("name", headerName[i], false));
			retval.append(XMLHandler.addTagValue("field", headerField[i], false));
			retval.append("</header>").append(System.lineSeparator());
		}
		retval.append("        </headers>").append(System.lineSeparator());
		retval.append("        ").append(XMLHandler.addTagValue("result_field", fieldName));
		retval.append("        ").append(XMLHandler.addTagValue("result_code_field", resultCodeFieldName));

		return retval.toString();
	}

	public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
		try {
			url = XMLHandler.getTagValue(stepnode, "url");
			method = XMLHandler.getTagValue(stepnode, "method");
			signatureMethod = XMLHandler.getTagValue(stepnode, "signature_method");
			body = XMLHandler.getTagValue(stepnode, "body");
			consumerKey = XMLHandler.getTagValue(stepnode, "consumer_key");
			consumerSecret = XMLHandler.getTagValue(stepnode, "consumer_secret");
			accessToken = XMLHandler.getTagValue(stepnode, "access_token");
			tokenSecret = XMLHandler.getTagValue(stepnode, "token_secret");

			// Headers are counted first so allocate can size both arrays before they are filled by
			// position.
			Node headers = XMLHandler.getSubNode(stepnode, "headers");
			int nrheaders = XMLHandler.countNodes(headers, "header");
			allocate(nrheaders);
			for (int i = 0; i < nrheaders; i++) {
				Node header = XMLHandler.getSubNodeByNr(headers, "header", i);
				headerName[i] = XMLHandler.getTagValue(header, "name");
				headerField[i] = XMLHandler.getTagValue(header, "field");
			}

			fieldName = XMLHandler.getTagValue(stepnode, "result_field");
			resultCodeFieldName = XMLHandler.getTagValue(stepnode, "result_code_field");
		} catch (Exception e) {
			// Any failure while reading, a malformed header included, is rethrown as
			// KettleXMLException with the cause attached.
			throw new KettleXMLException("Plug-in RestOAuth foi incapaz de ler informações dos steps do XML", e);
		}
	}

	public void saveRep(Repository rep, IMetaStore metaStore, ObjectId id_transformation, ObjectId id_step) throws KettleException {
		try {
			rep.saveStepAttribute(id_transformation, id_step, "url", url);
			rep.saveStepAttribute(id_transformation, id_step, "method", method);
			rep.saveStepAttribute(id_transformation, id_step, "signature_method", signatureMethod);
			rep.saveStepAttribute(id_transformation, id_step, "body", body);
			rep.saveStepAttribute(id_transformation, id_step, "consumer_key", consumerKey);
			rep.saveStepAttribute(id_transformation, id_step, "consumer_secret", consumerSecret);
			rep.saveStepAttribute(id_transformation, id_step, "access_token", accessToken);
			rep.saveStepAttribute(id_transformation, id_step, "token_secret", tokenSecret);
			// Headers are stored as numbered attributes; readRep counts the header_name entries to
			// know how many to read back.
			for (int i = 0; i < headerName.length; i++) {
				rep.saveStepAttribute(id_transformation, id_step, i, "header_name", headerName[i]);
				rep.saveStepAttribute(id_transformation, id_step, i, "header_field", headerField[i]);
			}
			rep.saveStepAttribute(id_transformation, id_step, "result_field", fieldName);
			rep.saveStepAttribute(id_transformation, id_step, "result_code_field", resultCodeFieldName);
		} catch (Exception e) {
			throw new KettleException("Impossível salvar step no repositório: " + id_step, e);
		}
	}

	public void readRep(Repository rep, IMetaStore metaStore, ObjectId id_step, List<DatabaseMeta> databases) throws KettleException {
		try {
			url = rep.getStepAttributeString(id_step, "url");
			method = rep.getStepAttributeString(id_step, "method");
			signatureMethod = rep.getStepAttributeString(id_step, "signature_method");
			body = rep.getStepAttributeString(id_step, "body");
			consumerKey = rep.getStepAttributeString(id_step, "consumer_key");
			consumerSecret = rep.getStepAttributeString(id_step, "consumer_secret");
			accessToken = rep.getStepAttributeString(id_step, "access_token");
			tokenSecret = rep.getStepAttributeString(id_step, "token_secret");
			// The count of header_name attributes sets the size of both arrays.
			int nrheaders = rep.countNrStepAttributes(id_step, "header_name");
			allocate(nrheaders);
			for (int i = 0; i < nrheaders; i++) {
				headerName[i] = rep.getStepAttributeString(id_step, i, "header_name");
				headerField[i] = rep.getStepAttributeString(id_step, i, "header_field");
			}
			fieldName = rep.getStepAttributeString(id_step, "result_field");
			resultCodeFieldName = rep.getStepAttributeString(id_step, "result_code_field");
		} catch (Exception e) {
			throw new KettleException("Impossível carregar o step do repositório", e);
		}
	}

	/**
	 * The step appends the body and then the status code, each only when its field name is set,
	 * so the fields are declared here in that order under the same condition.
	 */
	public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
		try {
			// Variables are resolved first: "${OUT_FIELD}" with OUT_FIELD set to "body" declares a
			// field named body, and a name that resolves to null or empty adds nothing.
			String realFieldName = space.environmentSubstitute(fieldName);
			if (realFieldName != null && realFieldName.length() > 0) {
				ValueMetaInterface v = ValueMetaFactory.createValueMeta(realFieldName, ValueMetaInterface.TYPE_STRING);
				v.setOrigin(name);
				inputRowMeta.addValueMeta(v);
			}
			String realResultCodeFieldName = space.environmentSubstitute(resultCodeFieldName);
			if (realResultCodeFieldName != null && realResultCodeFieldName.length() > 0) {
				// The status code is declared as an Integer, the body as a String.
				ValueMetaInterface v = ValueMetaFactory.createValueMeta(realResultCodeFieldName, ValueMetaInterface.TYPE_INTEGER);
				v.setOrigin(name);
				inputRowMeta.addValueMeta(v);
			}
		} catch (KettlePluginException e) {
			// Wraps a failure to create the value meta in the exception type the method declares.
			throw new KettleStepException(e);
		}
	}

	public void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {
		// Checks the url as stored, without resolving variables; null or empty is an error.
		if (url == null || url.length() == 0) {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "RestOAuth.Log.NoField"), stepMeta));
		}
		// input holds the steps that send rows here: none is an error, at least one is OK.
		if (input.length > 0) {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_OK, BaseMessages.getString(PKG, "RestOAuth.CheckResult.ReceivingRows.OK"), stepMeta));
		} else {
			remarks.add(new CheckResult(CheckResultInterface.TYPE_RESULT_ERROR, BaseMessages.getString(PKG, "RestOAuth.CheckResult.ReceivingRows.ERROR"), stepMeta));
		}
	}

}
