/*
 * Declares two calls: one sends text to a service and may throw IOException, the other returns an
 * XML response as a String.
 */
package calritix.kettle.middlewareWS.HTTPRequest;

import java.io.IOException;

public interface HTTPCallTopazWS {
	
	 void callHTTPService(String textToSendToService) throws IOException; 
	 String returnXMLResponse();

}
