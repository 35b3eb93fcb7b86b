package calritix.kettle.middlewareWS.XMLInterpreter;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the reply once, in the constructor. Elements are matched by their name as written in the
 * reply (no namespace handling), so "status" and "STATUS" are different elements.
 */
public class XMLInterpreterImp implements XMLInterpreter {

	private Document document;

	public XMLInterpreterImp(String xml) throws ParserConfigurationException,
			SAXException, IOException {
		if (xml == null) {
			throw new SAXException("No XML to read");
		}
		// The reply comes from a remote service: its external entities and DTD are not fetched.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		document = builder.parse(new InputSource(new StringReader(xml)));
	}

	@Override
	public String returnElementFromXML(String elementName) {
		NodeList nodes = document.getElementsByTagName(elementName);
		if (nodes.getLength() == 0) {
			return null;
		}
		String text = nodes.item(0).getTextContent();
		return (text == null || text.length() == 0) ? null : text;
	}

}
