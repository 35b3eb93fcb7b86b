/*
 * Shared contract for the request builders: returnFormedXML yields their built XML text.
 */
package calritix.kettle.middlewareWS.XMLGenerator;

public interface XMLGenerator {
	
	String returnFormedXML();

}
