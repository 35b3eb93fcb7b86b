/*
 * Encloses each field's XML in its own xmlJBankField element, in list order, inside a single
 * xmlJBankFields list. The string is built once, in the constructor. An empty list gives just the
 * opening tag, a newline and the closing tag.
 */
package calritix.kettle.middlewareWS.XMLGenerator;

import java.util.ArrayList;

public class XMLInputJBankFieldGenerator implements XMLGenerator {

	public static final String OPEN_JBANK_FIELDS_TAG = "<xmlJBankFields>";
	public static final String CLOSING_JBANK_FIELDS_TAG = "</xmlJBankFields>";		
	
	public static final String OPEN_JBANK_FIELD_TAG = "<xmlJBankField>";
	public static final String CLOSING_JBANK_FIELD_TAG = "</xmlJBankField>";
	
	public static final String RETURN = "\n";
	
	private ArrayList<XMLInputFieldGenerator> inputFields;
	
	private String completeXMLForReturn;
	
	
	public XMLInputJBankFieldGenerator(ArrayList<XMLInputFieldGenerator> fields)
	{
		this.inputFields = fields;
		this.GenerateCompleteXMLOutput();
	}
	
	private void GenerateCompleteXMLOutput() {
		
		this.completeXMLForReturn = XMLInputJBankFieldGenerator.OPEN_JBANK_FIELDS_TAG + RETURN;
		String intermediateXML = "";
		
		String openTAG = XMLInputJBankFieldGenerator.OPEN_JBANK_FIELD_TAG;
		String closingTAG = XMLInputJBankFieldGenerator.CLOSING_JBANK_FIELD_TAG;
		
		for (XMLInputFieldGenerator field : this.inputFields) {
			// Each field block is a newline-separated triple of open tag, field XML and close tag,
			// so two fields give two such blocks one after the other.
			intermediateXML+= openTAG + RETURN + field.returnFormedXML() + RETURN + closingTAG + RETURN ;
		}
		// No newline follows the closing list tag, so the enclosing builder has to add its own.
		this.completeXMLForReturn += intermediateXML + XMLInputJBankFieldGenerator.CLOSING_JBANK_FIELDS_TAG;
	}

	@Override
	public String returnFormedXML() {
		return this.completeXMLForReturn;
	}

}
