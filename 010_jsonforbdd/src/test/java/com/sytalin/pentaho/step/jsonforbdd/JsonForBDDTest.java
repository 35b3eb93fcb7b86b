/*
 * Runs the jsonforbdd transformation through Main with OUT, TENANT_NAME and ENV set, then reads
 * the written file line by line. The expected header lists each field's type under metadata, the
 * TENANT_NAME value as cliente and the ENV value as environment.
 */
package com.sytalin.pentaho.step.jsonforbdd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sytalin.pentaho.Main;

class JsonForBDDTest {

	@Test
	void runsFromMainAndStreamsOneJsonDocument(@TempDir Path dir) throws Exception {
		// Inside the temporary directory, which JUnit removes after the test.
		Path out = dir.resolve("json.txt");
		Main.main(new String[] { "trans", "jsonforbdd", "BASIC", "OUT=" + out, "TENANT_NAME=acme", "ENV=prod" });

		// first row opens the document, each later row adds an element, one more row closes it;
		// numbers lose a trailing ".0"
		assertEquals(Arrays.asList(
				"{\"metadata\":{\"id\":\"Integer\",\"name\":\"String\",\"price\":\"Number\"},\"cliente\":\"acme\","
						+ "\"tabela\":\"clientes\",\"full_load\":\"1\",\"environment\":\"prod\","
						+ "\"data\":[{\"id\":\"1\",\"name\":\"Ann\",\"price\":\"2\"}",
				",{\"id\":\"2\",\"name\":\"Bob\",\"price\":\"2.5\"}",
				",{\"id\":\"3\",\"name\":\"Cid\",\"price\":\"10\"}",
				"]}"), Files.readAllLines(out, StandardCharsets.UTF_8));
	}
}
