// Stand-in for an OAuth 1.0 protected REST service, the peer of 012's REST step: it checks the signature
// of each request (HMAC-SHA1 or PLAINTEXT, OAuth parameters in the Authorization header) and keeps the
// texts it is sent, by path.
package com.sytalin.etl.restoauth;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Start: {@code java OAuthRestService.java PORT CONSUMER_KEY CONSUMER_SECRET TOKEN TOKEN_SECRET},
 * listens on 127.0.0.1.
 * <p>
 * A request whose consumer key, token or signature does not match is answered 401. Otherwise, by
 * path (the query is not part of it): POST stores the body as a new item PATH/N (N = 1, 2, ... per
 * path) and answers 201 with the item's URL; GET answers 200 with the stored text; PUT stores the
 * body and answers it, 201 when the path was new and 200 when replaced; DELETE removes the text and
 * answers it with 200. GET or DELETE of a path holding nothing gives 404.
 */
public class OAuthRestService {

	private final String consumerKey;
	private final String consumerSecret;
	private final String token;
	private final String tokenSecret;
	private final Map<String, String> items = new ConcurrentHashMap<String, String>();
	private final Map<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();

	public OAuthRestService(String consumerKey, String consumerSecret, String token, String tokenSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 5) {
			System.err.println("usage: OAuthRestService PORT CONSUMER_KEY CONSUMER_SECRET TOKEN TOKEN_SECRET");
			System.exit(2);
		}
		HttpServer server = new OAuthRestService(args[1], args[2], args[3], args[4]).start(Integer.parseInt(args[0]));
		System.out.println("OAuth REST service at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the service on 127.0.0.1 (port 0: a free one). */
	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String answer;
		if (!signed(ex)) {
			status = 401;
			answer = "invalid signature";
		} else if ("POST".equals(method)) {
			String item = path.replaceAll("/+$", "") + "/"
					+ counters.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			items.put(item, body);
			status = 201;
			answer = "http://" + ex.getRequestHeaders().getFirst("Host") + item;
		} else if ("PUT".equals(method)) {
			status = items.put(path, body) == null ? 201 : 200;
			answer = body;
		} else if ("GET".equals(method) || "DELETE".equals(method)) {
			answer = "GET".equals(method) ? items.get(path) : items.remove(path);
			if (answer == null) {
				status = 404;
				answer = "not found: " + path;
			}
		} else {
			status = 405;
			answer = "method not allowed: " + method;
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Rebuilds the signature base string from the request and compares the signature. */
	private boolean signed(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return false;
		}
		Map<String, String> params = new TreeMap<String, String>();
		for (String part : header.substring(6).split(",")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2) {
				params.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
			}
		}
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String part : query.split("&")) {
				String[] kv = part.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		String signature = params.remove("oauth_signature");
		params.remove("realm");
		if (signature == null || !consumerKey.equals(params.get("oauth_consumer_key"))
				|| !token.equals(params.get("oauth_token"))) {
			return false;
		}
		String key = enc(consumerSecret) + "&" + enc(tokenSecret);
		String signatureMethod = params.get("oauth_signature_method");
		if ("PLAINTEXT".equals(signatureMethod)) {
			return key.equals(signature);
		}
		if (!"HMAC-SHA1".equals(signatureMethod)) {
			return false;
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(enc(p.getKey())).append('=')
					.append(enc(p.getValue()));
		}
		String host = ex.getRequestHeaders().getFirst("Host").toLowerCase().replaceAll(":80$", "");
		String base = ex.getRequestMethod() + "&" + enc("http://" + host + ex.getRequestURI().getRawPath()) + "&"
				+ enc(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)))
					.equals(signature);
		} catch (Exception e) {
			return false;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
