package com.sytalin.pentaho.step.restoauth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sytalin.pentaho.Main;

/**
 * Runs integracao/source/restoauth.ktr through Main: every row is sent as GET, then POST, PUT and
 * DELETE, each step sending on the body and status the step before appended; the last step's
 * fields are written to a file. The peer checks each OAuth 1.0 signature against the consumer
 * secret "cs" and token secret "ts".
 */
public class RestOAuthTest {

	private HttpServer server;
	private final List<String> calls = new ArrayList<String>();

	@BeforeEach
	public void startPeer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	@AfterEach
	public void stopPeer() {
		server.stop(0);
	}

	@Test
	public void signedCallsAppendBodyAndStatus(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("out.txt");
		Main.main(new String[] { "trans", "restoauth", "BASIC", "PORT=" + server.getAddress().getPort(), "OUT=" + out });

		assertEquals(List.of("1;delete done;200", "2;delete done;200"), Files.readAllLines(out));

		// row 1 is signed with the right consumer secret, row 2 with a wrong one: the 401 answer
		// is handed on like any other. Steps run side by side, so calls are grouped by row id.
		calls.sort(Comparator.comparing(call -> call.substring(0, call.indexOf(' '))));
		assertEquals(List.of(
				"1 GET /items?page=1 signed=true code=null body=",
				"1 POST /items signed=true code=200 body=item 1",
				"1 PUT /items signed=true code=201 body=created item 1",
				"1 DELETE /items signed=true code=200 body=",
				"2 GET /items?page=1 signed=false code=null body=",
				"2 POST /items signed=true code=401 body=denied",
				"2 PUT /items signed=true code=201 body=created denied",
				"2 DELETE /items signed=true code=200 body="), calls);
	}

	private void answer(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean signed = signed(ex, method);
		synchronized (calls) {
			calls.add(ex.getRequestHeaders().getFirst("X-Id") + " " + method + " " + ex.getRequestURI() + " signed=" + signed + " code="
					+ ex.getRequestHeaders().getFirst("X-Code") + " body=" + body);
		}
		String answer;
		int status = 200;
		if ("GET".equals(method)) {
			answer = signed ? "item " + ex.getRequestHeaders().getFirst("X-Id") : "denied";
			status = signed ? 200 : 401;
		} else if ("POST".equals(method)) {
			answer = "created " + body;
			status = 201;
		} else {
			answer = method.toLowerCase() + " done";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Rebuilds the signature base string from the request and compares the signature. */
	private boolean signed(HttpExchange ex, String method) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return false;
		}
		Map<String, String> params = new TreeMap<String, String>();
		for (String part : header.substring(6).split(",")) {
			String[] kv = part.trim().split("=", 2);
			params.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
		}
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String part : query.split("&")) {
				String[] kv = part.split("=", 2);
				params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String signature = params.remove("oauth_signature");
		params.remove("realm");
		String key = enc("cs") + "&" + enc("ts");
		if (!"ck".equals(params.get("oauth_consumer_key")) || !"at".equals(params.get("oauth_token"))) {
			return false;
		}
		if ("PLAINTEXT".equals(params.get("oauth_signature_method"))) {
			return key.equals(signature);
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(enc(p.getKey())).append('=').append(enc(p.getValue()));
		}
		String base = method + "&" + enc("http://127.0.0.1:" + server.getAddress().getPort() + ex.getRequestURI().getRawPath())
				+ "&" + enc(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature);
		} catch (Exception e) {
			return false;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
