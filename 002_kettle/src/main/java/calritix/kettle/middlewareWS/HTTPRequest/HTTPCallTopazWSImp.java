package calritix.kettle.middlewareWS.HTTPRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a SOAP request to the middleware service at http://ip:port/middleware and keeps the reply
 * text. One instance serves one call.
 */
public class HTTPCallTopazWSImp implements HTTPCallTopazWS {

	/** The settings give only ip and port, so the service path is fixed here. */
	public static final String SERVICE_PATH = "/middleware";

	private URL serviceURL;

	private String response;

	public HTTPCallTopazWSImp(String ip, String port) throws MalformedURLException {
		this.serviceURL = new URL("http://" + ip + ":" + port + SERVICE_PATH);
	}

	/**
	 * Sends the text as a UTF-8 SOAP 1.1 body. A reply with an HTTP error status throws
	 * IOException and leaves no response.
	 */
	@Override
	public void callHTTPService(String textToSendToService) throws IOException {
		response = null;
		HttpURLConnection connection = (HttpURLConnection) serviceURL.openConnection();
		try {
			byte[] body = textToSendToService.getBytes(StandardCharsets.UTF_8);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			connection.setRequestProperty("SOAPAction", "\"\"");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			// getInputStream throws IOException for status 400 and above.
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					reply.write(buffer, 0, read);
				}
				response = new String(reply.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	@Override
	public String returnXMLResponse() {
		return response;
	}

}
