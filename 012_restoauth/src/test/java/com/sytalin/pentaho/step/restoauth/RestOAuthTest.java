package com.sytalin.pentaho.step.restoauth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sytalin.etl.restoauth.OAuthRestService;
import com.sytalin.pentaho.Main;

/**
 * Runs integracao/source/restoauth.ktr through Main against the OAuth REST service stand-in
 * (stubs/rest-oauth, consumer secret "cs", token secret "ts"): every row is posted, read, replaced,
 * deleted and read again at the item URL the POST answered; the DELETE of row 2 is signed with a
 * wrong consumer secret.
 */
public class RestOAuthTest {

	private HttpServer server;

	@BeforeEach
	public void startService() throws Exception {
		server = new OAuthRestService("ck", "cs", "at", "ts").start(0);
	}

	@AfterEach
	public void stopService() {
		server.stop(0);
	}

	@Test
	public void signedCallsChangeTheServiceAndAWrongSignatureIsAnsweredLikeAnyOther(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("out.txt");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items/";
		Main.main(new String[] { "trans", "restoauth", "BASIC", "PORT=" + server.getAddress().getPort(), "OUT=" + out });

		assertEquals(List.of(
				"1;" + url + "1;201;{\"name\":\"Ana\"};200;{\"name\":\"Ana Maria\"};200;not found: /items/1;404",
				"2;" + url + "2;201;{\"name\":\"Bruno\"};200;invalid signature;401;{\"name\":\"Bruno Lima\"};200"),
				Files.readAllLines(out));
	}
}
