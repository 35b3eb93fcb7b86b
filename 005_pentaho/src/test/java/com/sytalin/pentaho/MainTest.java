/*
 * Runs Main in a separate JVM through MainRunner, with a fresh copy of exemplo/ as the working
 * folder for each test, and checks the exit code, the console output and the files written.
 * Transformation and job modes take a name, a log level and NAME=value parameters. The tests check
 * CSV rows, the rollback log, the failing-step message, and how a missing folder, missing
 * arguments and an unknown parameter are reported, each still with exit code 0. The carte test
 * starts a long-running process, polls its status page over HTTP with basic authentication, and
 * checks that a second instance on the same port exits.
 */
package com.sytalin.pentaho;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts Main the way its users do: its own JVM, run from a working folder holding config/ and the
 * classpath folder integracao/source/ (a copy of the shipped exemplo/ folder), plug-ins on the classpath.
 */
class MainTest {

	@TempDir
	Path work;

	@BeforeEach
	void copyWorkingFolder() throws IOException {
		// The path is relative to the process working directory, which is the module folder when
		// the tests run.
		MainRunner.copyFolder(Paths.get("exemplo"), work);
	}

	private MainRunner run(boolean workOnClasspath, String... args) throws Exception {
		return MainRunner.run(work, workOnClasspath, args);
	}

	/**
	 * Base64-decodes the json_cript column and gunzips it to UTF-8 text so it can be compared with
	 * the json column.
	 */
	private static String gunzipBase64(String text) throws IOException {
		byte[] zipped = Base64.getDecoder().decode(text);
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private List<String> lines(String file) throws IOException {
		return Files.readAllLines(work.resolve(file), StandardCharsets.UTF_8);
	}

	@Test
	void transformationModeRunsCriptDecriptJsonOverRows() throws Exception {
		MainRunner r = run(true, "transformation", "exemplo_cript", "BASIC", "SAIDA=out/cript");

		assertEquals(0, r.exitCode, r.output);
		assertFalse(r.output.contains("Erro ao tentar executar a transformacao"), r.output);
		List<String> lines = lines("out/cript.csv");
		assertEquals("id|json|json_cript|json_decript", lines.get(0));
		// The file has one header line and three data rows.
		assertEquals(4, lines.size());
		for (String line : lines.subList(1, 4)) {
			String[] f = line.split("\\|");
			// In every row the encrypted column decodes back to the json column, and the decrypted
			// column equals it too.
			assertEquals(f[1], gunzipBase64(f[2]));
			assertEquals(f[1], f[3]);
		}
		assertEquals("{\"cliente\":\"João\",\"itens\":[1,2,3]}", lines.get(2).split("\\|")[3]);
	}

	@Test
	void transformationModeSendsOnlyRowsWithNullFieldsThroughRollbacklog() throws Exception {
		MainRunner r = run(true, "transformation", "exemplo_rollback", "DEBUG", "SAIDA=out/rollback");

		assertEquals(0, r.exitCode, r.output);
		// Only the two rows with a null field reach the file; each line names the null field and
		// the codigoerp value.
		assertArrayEquals(new String[] { "101|FATAL: nome está nulo. O codigoerp é 101. (nome_ = joao)",
			"102|FATAL: valor está nulo. O codigoerp é 102." }, lines("out/rollback.txt").toArray());
	}

	@Test
	void transformationModeReportsAFailingStep() throws Exception {
		// Creates falha.ktr from exemplo_rollback.ktr by adding a field named inexistente after
		// the reportField element, which makes the step fail when the transformation runs.
		String ktr = new String(Files.readAllBytes(work.resolve("integracao/source/exemplo_rollback.ktr")),
				StandardCharsets.UTF_8).replace("<reportField>rollback</reportField>",
						"<reportField>rollback</reportField><fields><field><name>inexistente</name></field></fields>");
		Files.write(work.resolve("integracao/source/falha.ktr"), ktr.getBytes(StandardCharsets.UTF_8));

		MainRunner r = run(true, "transformation", "falha", "BASIC", "SAIDA=out/falha");

		assertTrue(r.output.contains("Erro ao tentar executar a transformacao!!!"), r.output);
		// The output file exists but is empty, so no row was written before the failure.
		assertTrue(lines("out/falha.txt").isEmpty());
	}

	@Test
	void jobModeRunsTheKjbWithItsParameters() throws Exception {
		// Here SAIDA is an absolute path, unlike the relative paths given in transformation mode.
		MainRunner r = run(true, "job", "exemplo", "MINIMAL", "SAIDA=" + work.resolve("out/job"));

		assertEquals(0, r.exitCode, r.output);
		assertFalse(r.output.contains("Erro ao tentar executar o job"), r.output);
		List<String> lines = lines("out/job.csv");
		assertEquals(4, lines.size());
		// Only the part of the row before the |H4s marker is compared.
		assertEquals("1|{\"cliente\":\"Ana\",\"valor\":10.5}", lines.get(1).substring(0, lines.get(1).indexOf("|H4s")));
	}

	@Test
	void missingFolderMissingArgumentsAndAnUnknownParameterTakeTheirOwnBranches() throws Exception {
		// Without the working folder on the classpath the folder is not found; the message prints
		// null before the name, and the exit code is still 0.
		MainRunner noFolder = run(false, "transformation", "exemplo_cript", "BASIC", "SAIDA=out/x");
		assertEquals(0, noFolder.exitCode);
		assertTrue(noFolder.output.contains("Diretorio do job/transformation nao encontrado: nullexemplo_cript"),
				noFolder.output);

		// Leaving out the log level and parameters produces the message asking to check the
		// parameters.
		MainRunner noLevel = run(true, "job", "exemplo");
		assertEquals(0, noLevel.exitCode);
		assertTrue(noLevel.output.contains("Verifique se os parametros estao informados corretamente"), noLevel.output);

		// DESTINO is not one of the transformation's parameters, so UnknownParamException is
		// reported and nothing is written: the out folder is never created.
		MainRunner unknownParameter = run(true, "transformation", "exemplo_cript", "BASIC", "DESTINO=out/x");
		assertEquals(0, unknownParameter.exitCode);
		assertTrue(unknownParameter.output.contains("UnknownParamException"), unknownParameter.output);
		assertFalse(Files.exists(work.resolve("out")));
	}

	/**
	 * Returns the HTTP status of /kettle/status on localhost, adding a Basic Authorization header
	 * only when user is non-null; the finally block disconnects whether or not the call succeeds.
	 */
	private static int status(int port, String user, String password) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/kettle/status").openConnection();
		if (user != null) {
			c.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	@Test
	void carteServesItsStatusAndASecondInstanceOnThePortStops() throws Exception {
		int port;
		// Opening port 0 picks a free port; the try-with-resources closes the socket so carte can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path config = work.resolve("config/.kettle/carte-configuration.xml");
		// Replaces port 8081 in the copied carte configuration with the free port.
		Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
				.replace("<port>8081</port>", "<port>" + port + "</port>").getBytes(StandardCharsets.UTF_8));

		Process carte = MainRunner.start(work, true, "carte");
		try {
			int code = -1;
			// Polls up to 100 times at 200 ms intervals, about 20 s in all, until a 200 response
			// arrives. An IOException means carte is not listening yet, and the process must still
			// be alive at that point.
			for (int i = 0; i < 100 && code != 200; i++) {
				Thread.sleep(200);
				try {
					code = status(port, "cluster", "cluster");
				} catch (IOException notYet) {
					assertTrue(carte.isAlive());
				}
			}
			assertEquals(200, code);
			// A wrong password is refused with 401.
			assertEquals(401, status(port, "cluster", "errada"));

			// The second carte prints its message and exits with 0, and the first one keeps
			// running.
			MainRunner second = run(true, "carte");
			assertEquals(0, second.exitCode);
			assertTrue(second.output.contains("Ja existe uma instancia na porta solicitada."), second.output);
			assertTrue(carte.isAlive());
		} finally {
			// Stops the carte process even when an assertion fails, waiting up to 10 s for it to
			// end.
			carte.destroy();
			carte.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
