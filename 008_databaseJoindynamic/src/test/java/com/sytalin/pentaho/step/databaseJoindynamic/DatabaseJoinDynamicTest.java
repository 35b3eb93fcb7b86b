/*
 * Integration tests against a MariaDB server that is started once per class and loaded with the
 * example tables. The first test runs the sample transformation through Main with command-line
 * parameters, compares the written file and searches the DEBUG log for the expanded SQL. The
 * second test loads the same transformation, points the join at a table that does not exist,
 * routes the step's errors to the output step, and checks that the run ends within 30 seconds and
 * writes one row.
 */
package com.sytalin.pentaho.step.databaseJoindynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

import com.sytalin.etl.test.MariaDBTestServer;
import com.sytalin.pentaho.Main;

/**
 * Runs integracao/source/databasejoindynamic.ktr through Main against a local MariaDB: the keys
 * 1, 3, 5, 7 and 99 go through two '?' of a UNION, two keys per IN list; 99 matches nothing.
 */
public class DatabaseJoinDynamicTest {

	private static MariaDBTestServer server;

	@BeforeAll
	public static void startDatabase() throws Exception {
		server = MariaDBTestServer.start();
		// the example's tables, as the README creates them
		String sql = Files.readString(Path.of("exemplo/etl.sql")).replaceAll("(?m)^--.*$", "");
		server.execute("", sql.trim().split(";\\s*"));
	}

	@AfterAll
	public static void stopDatabase() throws Exception {
		server.close();
	}

	@Test
	public void joinsEveryKeyThroughChunkedInLists(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("out.txt");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The DEBUG log is written to standard output, so output is captured here; the finally
		// block restores it even if Main throws.
		System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			Main.main(new String[] { "trans", "databasejoindynamic", "DEBUG", "DB_PORT=" + server.getPort(),
					"DB_NAME=etl", "DB_USER=" + server.getUser(), "DB_PASSWORD=" + server.getPassword(),
					"LIMIT=2", "OUT=" + out });
		} finally {
			System.setOut(stdout);
		}

		// Key 5 exists in both tables of the UNION, so it appears twice; 99 matches nothing and
		// produces no line.
		assertEquals(List.of("1;um", "3;tres", "5;cinco", "5;cinco antigo", "7;sete"), Files.readAllLines(out));
		// Five keys, two per list, make ceil(5 / 2) = 3 lists of 2, 2 and 1 placeholders, joined
		// by OR; each '?' of the SQL gets the same expression.
		String in = "( id IN (?,?)\nOR\nid IN (?,?)\nOR\nid IN (?) )";
		assertTrue(log.toString(StandardCharsets.UTF_8).contains(
				"SELECT id, name FROM item WHERE " + in + " UNION ALL SELECT id, name FROM item_old WHERE " + in), log::toString);
	}

	@Test
	public void aFailingQueryGoesOnceToTheErrorHopAndTheStepEnds(@TempDir Path dir) throws Exception {
		KettleEnvironment.init();
		TransMeta transMeta = new TransMeta(getClass().getResource("/integracao/source/databasejoindynamic.ktr").toString());
		StepMeta join = transMeta.findStep("join");
		((DatabaseJoinDynamicMeta) join.getStepMetaInterface()).setSql("SELECT id, name FROM missing WHERE ?");
		join.setErrorTargetStep(transMeta.findStep("out"));
		Trans trans = new Trans(transMeta);
		for (String p : new String[] { "DB_PORT=" + server.getPort(), "DB_NAME=etl", "DB_USER=" + server.getUser(),
				"DB_PASSWORD=" + server.getPassword(), "OUT=" + dir.resolve("out.txt") }) {
			// Splitting at the first '=' keeps any later '=' inside the value.
			trans.setParameterValue(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
		try {
			// The body runs on another thread and is stopped after 30 seconds, so a step that
			// never ends fails the test instead of hanging it; stopAll then ends whatever is still
			// running.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				trans.execute(null);
				trans.waitUntilFinished();
			});
		} finally {
			trans.stopAll();
		}
		// One line ";" is a single row whose two fields are empty, written by the output step.
		assertEquals(List.of(";"), Files.readAllLines(dir.resolve("out.txt")));
	}
}
