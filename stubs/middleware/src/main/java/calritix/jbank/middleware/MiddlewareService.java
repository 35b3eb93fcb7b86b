// Stand-in for the middleware SOAP service (namespace http://middleware.jbank.calritix/, operation
// execute) that 002's web-service lookup step posts to at http://ip:port/middleware. It executes each
// request it reads: the service name, the user and the typed fields come back in the reply.
package calritix.jbank.middleware;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Start: {@code java MiddlewareService.java PORT} (default 8280), listens on 127.0.0.1.
 * <p>
 * A request carries, as CDATA text, an authentication block (userName, password) in executionInfo
 * and a service request (serviceName, fieldName/fieldValue pairs) in request. The second character of
 * a field name gives the value's type (N number, I integer, D date, S or other text). A readable
 * request with a value for every field is answered with HTTP 200 and the plain elements status (OK),
 * error (empty), errorCode (0) and STATUS ("service/user/password name=value ..."). A request that
 * cannot be read, lacks service or user, or has a field without a value or with a value not of its
 * type gets a SOAP fault (faultcode Client) with HTTP 500.
 */
public class MiddlewareService {

	public static final String PATH = "/middleware";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8280);
		System.out.println("Middleware service at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}

	/** Starts the service on 127.0.0.1 (port 0: a free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, MiddlewareService::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String reply;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new IllegalArgumentException("Only POST is served");
			}
			reply = "<executeResponse><status>OK</status><error/><errorCode>0</errorCode><STATUS>"
					+ escape(execute(body)) + "</STATUS></executeResponse>";
		} catch (Exception e) {
			status = 500;
			reply = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(e.getMessage())
					+ "</faultstring></soapenv:Fault>";
		}
		byte[] bytes = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ reply + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Reads the request and returns what was executed; throws with the reason of a bad request. */
	static String execute(String body) throws Exception {
		Document envelope = parse(body, "envelope");
		Document auth = parse(text(envelope, "executionInfo"), "executionInfo");
		Document request = parse(text(envelope, "request"), "request");
		String service = text(request, "serviceName");
		String user = text(auth, "userName");
		if (service.isEmpty() || user.isEmpty()) {
			throw new IllegalArgumentException("serviceName and userName are needed");
		}
		StringBuilder done = new StringBuilder(service + "/" + user + "/" + text(auth, "password"));
		NodeList names = request.getElementsByTagName("fieldName");
		NodeList values = request.getElementsByTagName("fieldValue");
		for (int i = 0; i < names.getLength(); i++) {
			String name = names.item(i).getTextContent();
			String value = i < values.getLength() ? values.item(i).getTextContent().trim() : "";
			if (value.isEmpty()) {
				throw new IllegalArgumentException("Field " + name + " has no value");
			}
			char type = name.length() > 1 ? name.charAt(1) : 'S';
			try {
				if (type == 'N' && !Double.isFinite(Double.parseDouble(value))) {
					throw new NumberFormatException(value);
				} else if (type == 'I') {
					Long.parseLong(value);
				}
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Field " + name + " is not a number: " + value);
			}
			done.append(' ').append(name).append('=').append(value);
		}
		return done.toString();
	}

	private static Document parse(String xml, String what) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // the reason goes into the fault, not to stderr
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable " + what + ": " + e.getMessage());
		}
	}

	private static String text(Document document, String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			throw new IllegalArgumentException("No " + tag + " in the request");
		}
		return nodes.item(0).getTextContent().trim();
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
