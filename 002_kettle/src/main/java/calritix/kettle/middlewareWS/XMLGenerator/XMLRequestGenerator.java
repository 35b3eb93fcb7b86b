/*
 * The outermost request layer: during construction it builds an XMLServiceGenerator from the
 * fields and service name and encloses that service's XML in xmlJBankRequest.
 */
package calritix.kettle.middlewareWS.XMLGenerator;

import java.util.ArrayList;

public class XMLRequestGenerator implements XMLGenerator {

	public static final String OPEN_JBANK_REQ_TAG = "<xmlJBankRequest>";
	public static final String CLOSING_JBANK_REQ_TAG = "</xmlJBankRequest>";
	public static final String RETURN = "\n";
	
	private XMLServiceGenerator serviceGeneratedXML;
	private String completeRequestXML ;
	
	
	public XMLRequestGenerator(ArrayList<XMLInputFieldGenerator> givenListOfFields , String serviceName) {
		
		serviceGeneratedXML = new XMLServiceGenerator(givenListOfFields, serviceName);
		// This must follow the assignment above, because generateRequestFields reads
		// serviceGeneratedXML.
		generateRequestFields();
	
	}

	
	private void generateRequestFields() {
		
		String openTAG = OPEN_JBANK_REQ_TAG + RETURN;
		// Both tags end with a newline, so the request text ends with a line break.
		String closingTAG = CLOSING_JBANK_REQ_TAG + RETURN;
		
		completeRequestXML = openTAG  + serviceGeneratedXML.returnFormedXML() + closingTAG ;
		
	}
	
	@Override
	public String returnFormedXML() {

		return completeRequestXML;
	}

}
