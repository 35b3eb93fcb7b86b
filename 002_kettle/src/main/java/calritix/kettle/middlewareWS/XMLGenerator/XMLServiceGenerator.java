/*
 * Builds the xmlJBankService block: an escaped serviceName element followed by the field list that
 * XMLInputJBankFieldGenerator produces. Both are built in the constructor. The field generator is
 * created first, because generateServiceRequestFields reads its output.
 */
package calritix.kettle.middlewareWS.XMLGenerator;

import java.util.ArrayList;

public class XMLServiceGenerator implements XMLGenerator {

	public static final String OPEN_JBANK_TAG = "<xmlJBankService>";
	public static final String CLOSING_JBANK_TAG = "</xmlJBankService>";
	public static final String OPEN_SERVICE_TAG = "<serviceName>";
	public static final String CLOSING_SERVICE_TAG = "</serviceName>";
	public static final String RETURN = "\n";

	private ArrayList<XMLInputFieldGenerator> listOfFields;
	private XMLInputJBankFieldGenerator jBankFieldsGenerator;
	private String completeServiceXML;
	private String serviceName;

	public XMLServiceGenerator(
			ArrayList<XMLInputFieldGenerator> givenListOfFields,
			String givenServiceName) {

		this.listOfFields = givenListOfFields;
		this.serviceName = givenServiceName;

		jBankFieldsGenerator = new XMLInputJBankFieldGenerator(this.listOfFields);
		generateServiceRequestFields();

	}

	private void generateServiceRequestFields() {

		String openTAG = OPEN_JBANK_TAG + RETURN;
		// The leading newline is needed because the field list text ends at </xmlJBankFields> with
		// no line break of its own.
		String closingTAG = RETURN + CLOSING_JBANK_TAG + RETURN;

		String openServiceNameTAG = OPEN_SERVICE_TAG;
		String closingServiceNameTAG = CLOSING_SERVICE_TAG + RETURN;

		// A null service name passes through escapeXml as null and is written as the text null.
		String completeServiceTAG = openServiceNameTAG + escapeXml(this.serviceName)
				+ closingServiceNameTAG;

		completeServiceXML = openTAG + completeServiceTAG
				+ jBankFieldsGenerator.returnFormedXML() + closingTAG;

	}

	/**
	 * Escapes the same five characters as the other builders, so a service name a&b becomes
	 * a&amp;b.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&apos;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	@Override
	public String returnFormedXML() {
		return completeServiceXML;
	}

}
