/*
 * Collects credentials, a service name and input fields through its add methods, and then builds
 * the whole SOAP envelope each time returnFormedXML is called. The authentication XML and the
 * request XML are each wrapped in CDATA and placed as text inside the executionInfo and request
 * elements under mid:execute. Fields stay in listOfFields, so a later call still includes every
 * earlier field. If the add methods for credentials or service name were not called, their null
 * values are written as the text null.
 */
package calritix.kettle.middlewareWS.XMLGenerator;

import java.util.ArrayList;

import calritix.kettle.middlewareException.exceptions.KettleTopazWSException;

public class XMLSoapRequest implements XMLGenerator {

	public static final String ENVELOPE_OPEN_TAG = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:mid=\"http://middleware.jbank.calritix/\">";
	public static final String ENVELOPE_CLOSING_TAG = "</soapenv:Envelope>";

	public static final String HEADER_TAG = "<soapenv:Header/>";

	public static final String BODY_OPEN_TAG = "<soapenv:Body>";
	public static final String BODY_CLOSING_TAG = "</soapenv:Body>";

	public static final String EXECUTE_OPEN_TAG = "<mid:execute>";
	public static final String EXECUTE_CLOSING_TAG = "</mid:execute>";

	public static final String EXECUTION_INFO_OPEN_TAG = "<executionInfo>";
	public static final String EXECUTION_INFO_CLOSING_TAG = "</executionInfo>";

	public static final String REQUEST_OPEN_TAG = "<request>";
	public static final String REQUEST_CLOSING_TAG = "</request>";

	public static final String RETURN = "\n";
	public static final String OPTIONAL = "<!--Optional:-->";

	private String soapRequest;
	private String executionInfo;
	private String requestInfo;

	//Object to save all the list of fields 
	private ArrayList<XMLInputFieldGenerator> listOfFields = new ArrayList<XMLInputFieldGenerator>();
	XMLAuthenticationGenerator generatedAuthenticationXML;
	XMLGenerator requestGeneratedXML;
	XMLCDATAWrapper authenticationDATA;
	XMLCDATAWrapper requestDATA;
	
	private String serviceName;
	private String userName;
	private String userPass;

	/**
	 * The three steps must run in this order: wrapping needs both generators, and it sets the
	 * executionInfo and requestInfo values that the concatenation below reads.
	 */
	private void generateCompleteSoapRequest() {

		this.createAuthenticationFromData();
		this.createRequestFromData();
		this.wrapMyAuthenticationAndRequest();
	
		this.soapRequest = ENVELOPE_OPEN_TAG + RETURN + HEADER_TAG + RETURN
							+ BODY_OPEN_TAG + RETURN + EXECUTE_OPEN_TAG + RETURN
							+ OPTIONAL + RETURN ;
		
		
		// executionInfo holds the CDATA-wrapped authentication block, placed directly between the
		// tags with no line break.
		this.soapRequest += EXECUTION_INFO_OPEN_TAG + executionInfo + EXECUTION_INFO_CLOSING_TAG + RETURN;
		this.soapRequest += OPTIONAL + RETURN;
		this.soapRequest += REQUEST_OPEN_TAG + requestInfo + REQUEST_CLOSING_TAG + RETURN;
		
		this.soapRequest += EXECUTE_CLOSING_TAG + RETURN;
		this.soapRequest += BODY_CLOSING_TAG + RETURN;
		this.soapRequest += ENVELOPE_CLOSING_TAG;
		
	}

	/**
	 * The field XML is built right away, so its type and format are fixed here, and a name shorter
	 * than two characters throws StringIndexOutOfBoundsException rather than
	 * KettleTopazWSException.
	 */
	public void addInputField(String fieldNameParam, Object valueParam)
			throws KettleTopazWSException {

		XMLInputFieldGenerator xmlFieldToAdd = new XMLInputFieldGenerator(
				fieldNameParam, valueParam);

		this.listOfFields.add(xmlFieldToAdd);
		
	}
	
	public void addAuthenticationData(String givenUserName , String givenUserPass) throws KettleTopazWSException
	{
		// The username is checked first, so if both are missing the message names the username;
		// whitespace-only text passes, because only isEmpty is tested.
		if (givenUserName == null || givenUserName.isEmpty())
		{
			throw new KettleTopazWSException("UserName is null");
		}
		else if (givenUserPass == null || givenUserPass.isEmpty())
		{
			throw new KettleTopazWSException("Pass is null");
		}
		else{
			this.userName = givenUserName;
			this.userPass = givenUserPass;
		}
	}
	
	
	public void addServiceNameData(String givenServiceName) throws KettleTopazWSException
	{
		// As with the credentials, an empty or null name is rejected, but a name made only of
		// spaces is accepted.
		if (givenServiceName == null || givenServiceName.isEmpty())
		{
			throw new KettleTopazWSException("Service name is null");
		}
		else{
			this.serviceName = givenServiceName;
		}
	}
	
	
	
	private void createAuthenticationFromData()
	{
		this.generatedAuthenticationXML = new XMLAuthenticationGenerator(this.userName, this.userPass);
	}
	
	
	private void createRequestFromData()
	{
		// The list itself is passed, and the builders read it only while they are being
		// constructed.
		this.requestGeneratedXML = new XMLRequestGenerator(this.listOfFields, this.serviceName);
	}
	
	private void wrapMyAuthenticationAndRequest()
	{
		this.authenticationDATA = new XMLCDATAWrapper(this.generatedAuthenticationXML);
		this.requestDATA = new XMLCDATAWrapper(this.requestGeneratedXML);
		
		// The request goes into requestInfo and the authentication goes into executionInfo; they
		// are not to be swapped.
		this.requestInfo = requestDATA.returnFormedXML();
		this.executionInfo = authenticationDATA.returnFormedXML();
	}
	
	@Override
	public String returnFormedXML() {

		// Every call builds new generators from the current state and replaces soapRequest.
		this.generateCompleteSoapRequest();
		return soapRequest;
	}
}
