/*
 * Runs the buildresponsejson transformation through Main.main inside the test JVM, at level BASIC
 * with OUT pointing to a temp file, then checks each of the three output lines. Each line is split
 * into id, timestamp and JSON. The JSON is parsed with json-simple and walked through Header, then
 * Content and its nested objects, comparing values with the row's id, company and status.
 */
package com.sytalin.pentaho.step.buildjsonresponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sytalin.pentaho.Main;

class BuildResponseJsonTest {

	@Test
	void runsFromMainAndAddsTimestampAndJson(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("json.txt");
		Main.main(new String[] { "trans", "buildresponsejson", "BASIC", "OUT=" + out });

		List<String> lines = Files.readAllLines(out, StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		String[] companies = { "ACME", "Globex", "Initech" };
		String[] status = { "OK", "ERROR", "OK" };
		for (int i = 0; i < 3; i++) {
			// The limit of 3 keeps any pipe inside the JSON in cols[2].
			String[] cols = lines.get(i).split("\\|", 3);
			assertEquals(String.valueOf(i + 1), cols[0]);
			String ts = cols[1];
			// The expected timestamp is an ISO date and time to the second with a fixed -03:00
			// offset.
			assertTrue(ts.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d-03:00"), ts);

			JSONObject json = (JSONObject) new JSONParser().parse(cols[2]);
			JSONObject header = (JSONObject) json.get("Header");
			// a stream entry naming a field takes the field's value, any other text is taken as it is
			assertEquals(companies[i], header.get("Company"));
			assertEquals("EAI", header.get("Source"));
			JSONObject content = (JSONObject) json.get("Content");
			// MessageId repeats the row id, 1 to 3.
			assertEquals(String.valueOf(i + 1), ((JSONObject) content.get("ReceivedMessage")).get("MessageId"));
			JSONObject processing = (JSONObject) content.get("ProcessingInformation");
			assertEquals(status[i], processing.get("Status"));
			// the timestamp field is filled before the JSON is built, so the JSON can name it
			assertEquals(ts, processing.get("ProcessedAt"));
			JSONObject internalId = (JSONObject) ((JSONObject) ((JSONObject) content.get("ReturnContent"))
					.get("ListOfInternalID")).get("InternalID");
			assertEquals(String.valueOf(i + 1), internalId.get("Id"));
		}
	}
}
