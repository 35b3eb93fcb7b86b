/*
 * Reads another generator's XML once, in the constructor, and places it inside a CDATA section
 * that starts with an XML declaration, so the whole block can be carried as plain text inside an
 * outer XML element.
 */
package calritix.kettle.middlewareWS.XMLGenerator;

public class XMLCDATAWrapper implements XMLGenerator {

	public static final String CDATA_INFO = "<![CDATA[<?xml version='1.0' encoding='UTF-8'?>";
	public static final String CDATA_CLOSER = "]]>";
	public static final String RETURN = "\n";

	private String completeWrappedXML;

	public XMLCDATAWrapper(XMLGenerator xmlToWrap) {

		completeWrappedXML = CDATA_INFO + RETURN + xmlToWrap.returnFormedXML()
				+ CDATA_CLOSER;

	}

	@Override
	public String returnFormedXML() {

		return this.completeWrappedXML;
	}

}
