package calritix.kettle.middlewareWS.XMLInterpreter;

/**
 * Reads values out of a service's XML reply.
 */
public interface XMLInterpreter {

	/** Text of the first element with this name, or null when it is absent or empty. */
	String returnElementFromXML(String elementName);

}
