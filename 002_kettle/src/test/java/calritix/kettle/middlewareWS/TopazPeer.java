package calritix.kettle.middlewareWS;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the middleware web service on 127.0.0.1. It reads the SOAP request it gets and
 * answers with plain elements: status OK, an empty error, errorCode 0, and STATUS echoing
 * "service/user/password name=value...". A request holding the text {@link #failOn} is answered
 * with {@link #failMode}: "500" (HTTP error) or "malformed" (a reply that is not XML).
 */
class TopazPeer implements HttpHandler {

	final HttpServer server;
	volatile String failOn;
	volatile String failMode;

	TopazPeer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String reply;
		try {
			Document envelope = parse(body);
			Document auth = parse(text(envelope, "executionInfo"));
			Document request = parse(text(envelope, "request"));
			StringBuilder echo = new StringBuilder(text(request, "serviceName") + "/"
					+ text(auth, "userName") + "/" + text(auth, "password"));
			NodeList names = request.getElementsByTagName("fieldName");
			for (int i = 0; i < names.getLength(); i++) {
				echo.append(' ').append(names.item(i).getTextContent()).append('=')
						.append(request.getElementsByTagName("fieldValue").item(i).getTextContent());
			}
			reply = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
					+ "<executeResponse><status>OK</status><error/><errorCode>0</errorCode><STATUS>" + echo
					+ "</STATUS></executeResponse></soapenv:Body></soapenv:Envelope>";
			if (failOn != null && echo.indexOf(failOn) >= 0) {
				if ("500".equals(failMode)) {
					status = 500;
				} else {
					reply = "<executeResponse><status>OK";
				}
			}
		} catch (Exception e) {
			status = 400;
			reply = e.toString();
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	private static String text(Document document, String tag) {
		return document.getElementsByTagName(tag).item(0).getTextContent();
	}
}
