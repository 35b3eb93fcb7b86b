/*
 * End-to-end and unit tests for the Topaz web-service step. A local middleware service is started
 * once on a free port. runMain runs a transformation through Main with that port and an output
 * path inside a per-test temporary folder, captures what Main prints and outputLines reads the CSV
 * it writes. Other tests drive the request XML generator, the settings XML round trip and check()
 * directly.
 */
package calritix.kettle.middlewareWS;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.metastore.api.IMetaStore;

import com.sun.net.httpserver.HttpServer;
import com.sytalin.pentaho.Main;

import calritix.jbank.middleware.MiddlewareService;
import calritix.kettle.middlewareWS.XMLGenerator.XMLInputFieldGenerator;

/** Runs integracao/source/topaz_ws.ktr from Main against the middleware service stand-in (stubs/middleware). */
class TopazWSStepTest {

	/**
	 * Shared by every test; port 0 lets the system pick a free port, which runMain reads back for
	 * the PORT argument.
	 */
	static HttpServer service;

	/**
	 * A new folder for each test, so out.csv from one run is never read by another.
	 */
	@TempDir
	Path work;

	@BeforeAll
	static void startService() throws Exception {
		service = MiddlewareService.start(0);
	}

	@AfterAll
	static void stopService() {
		service.stop(0);
	}

	/** Runs the transformation and returns what Main printed. */
	private String runMain(String name) throws Exception {
		// System.out is swapped for a buffer and restored in the finally block even if main
		// throws; the captured text is then printed to the real console.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Main.main(new String[] { "trans", name, "BASIC", "PORT=" + service.getAddress().getPort(),
					"SAIDA=" + work.resolve("out") });
		} finally {
			System.setOut(console);
		}
		String output = printed.toString("UTF-8");
		console.print(output);
		return output;
	}

	private List<String> outputLines() throws Exception {
		return Files.readAllLines(work.resolve("out.csv"), StandardCharsets.UTF_8);
	}

	@Test
	void eachRowGetsTheLookupsOfItsOwnReply() throws Exception {
		// Header plus one line per input row: Ana, Bruno and Carla, so four lines in all.
		String printed = runMain("topaz_ws");

		assertFalse(printed.contains("Erro ao tentar executar a transformacao"), printed);
		List<String> lines = outputLines();
		assertEquals("nombre|monto|cantidad|MENSAJE_ERROR|CODIGO_ERROR|STATUS_SERVICIO|STATUS_EJECUCION", lines.get(0));
		assertEquals(4, lines.size());
		String[] names = { "Ana", "Bruno", "Carla" };
		String[] amounts = { "12.5", "7.25", "3.0" };
		String[] counts = { "2", "40", "1" };
		for (int i = 0; i < 3; i++) {
			// The -1 limit keeps empty trailing fields, so a row with an empty last value still
			// splits into seven parts.
			String[] f = lines.get(i + 1).split("\\|", -1);
			assertEquals(names[i], f[0]);
			// the empty <error/> element gives null, written as an empty value
			assertEquals("", f[3]);
			assertEquals("0", f[4]);
			assertEquals("OK", f[5]);
			// This field repeats the request sent for its own row, so a reply reused from another
			// row fails here.
			assertEquals("HB_CONSULTA/WSUSER/s3cret PSCLIENTE=" + names[i] + " PNMONTO=" + amounts[i]
					+ " PICANT=" + counts[i], f[6]);
		}
	}

	/** A reply the step cannot use stops the run instead of reusing the previous row's values. */
	@Test
	void aFailedReplyTakesTheErrorPath() throws Exception {
		// the same transformation, Bruno without an amount: the service answers with a fault
		Path source = Path.of(getClass().getResource("/integracao/source/topaz_ws.ktr").toURI());
		// Writes the edited copy next to the original transformation so runMain can find it by
		// name; only Bruno's amount item is emptied.
		Files.writeString(source.resolveSibling("topaz_ws_sem_monto.ktr"), Files.readString(source)
				.replace("<item>7.25</item>", "<item/>"));
		String printed = runMain("topaz_ws_sem_monto");
		assertTrue(printed.contains("Erro ao tentar executar a transformacao"), printed);
		// The run may stop before any file is written; if out.csv exists, it must hold no row for
		// Bruno or for Carla, who comes after him.
		if (Files.exists(work.resolve("out.csv"))) {
			for (String line : outputLines()) {
				assertFalse(line.startsWith("Bruno|"), line);
				assertFalse(line.startsWith("Carla|"), line);
			}
		}
	}

	/** A date field (2nd letter D) is sent with its four-digit year, whatever the machine's locale style. */
	@Test
	void aDateFieldIsSentWithTheFourDigitYear() throws Exception {
		// Day and month are equal here, so the assertion checks the four-digit year and the slash
		// separators, not the order of day and month.
		String xml = new XMLInputFieldGenerator("PDFECHA", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-03")).returnFormedXML();
		assertTrue(xml.contains("<fieldValue>03/03/2024</fieldValue>"), xml);
	}

	@Test
	void settingsRoundTripThroughTheStepXml() throws Exception {
		TopazWSStepMeta meta = new TopazWSStepMeta();
		meta.setDefault();
		meta.setPassword("s3cret");
		meta.allocateInput(1);
		meta.getFieldName()[0] = "PNMONTO";
		meta.getFieldType()[0] = ValueMetaInterface.TYPE_NUMBER;
		meta.getFieldValue()[0] = "monto";

		String xml = meta.getXML();
		// The password must not be written as plain text, yet loadXML below returns it unchanged.
		assertFalse(xml.contains("s3cret"), xml);
		TopazWSStepMeta loaded = new TopazWSStepMeta();
		// Wrapped in a step element because loadXML reads its settings from a step node.
		loaded.loadXML(XMLHandler.loadXMLString("<step>" + xml + "</step>", "step"), null, (IMetaStore) null);

		assertEquals("localhost", loaded.getServerIP());
		assertEquals("8280", loaded.getServerPort());
		assertEquals("WSUSER", loaded.getUser());
		assertEquals("s3cret", loaded.getPassword());
		assertEquals("HB_", loaded.getServiceName());
		assertArrayEquals(new String[] { "PNMONTO" }, loaded.getFieldName());
		assertArrayEquals(new int[] { ValueMetaInterface.TYPE_NUMBER }, loaded.getFieldType());
		assertArrayEquals(new String[] { "monto" }, loaded.getFieldValue());
		assertArrayEquals(meta.getLookFieldName(), loaded.getLookFieldName());
		assertArrayEquals(meta.getOutputFieldName(), loaded.getOutputFieldName());

		// a variable reference is kept as written, to be resolved when the step runs
		meta.setPassword("${PASS}");
		// Checks that a variable reference is stored as typed in the pass element, without being
		// encoded.
		assertTrue(meta.getXML().contains("<pass>${PASS}</pass>"));
	}

	/** check() looks for the stream fields the step reads (fieldValue), not the request names. */
	@Test
	void checkReportsSentFieldsMissingFromTheInput() {
		TopazWSStepMeta meta = new TopazWSStepMeta();
		meta.setDefault();
		meta.allocateInput(2);
		meta.getFieldName()[0] = "PSCLIENTE";
		meta.getFieldValue()[0] = "nombre";
		meta.getFieldName()[1] = "PNMONTO";
		meta.getFieldValue()[1] = "monto";
		RowMeta prev = new RowMeta();
		// Only nombre arrives, so the second remark must be an error naming monto and not nombre.
		prev.addValueMeta(new ValueMeta("nombre", ValueMetaInterface.TYPE_STRING));

		List<CheckResultInterface> remarks = new ArrayList<CheckResultInterface>();
		meta.check(remarks, null, null, prev, new String[] { "Clientes" }, new String[0], null);
		assertEquals(CheckResultInterface.TYPE_RESULT_ERROR, remarks.get(1).getType());
		assertTrue(remarks.get(1).getText().contains("monto"), remarks.get(1).getText());
		assertFalse(remarks.get(1).getText().contains("nombre"), remarks.get(1).getText());

		// Once monto arrives too, the same remark becomes OK.
		prev.addValueMeta(new ValueMeta("monto", ValueMetaInterface.TYPE_NUMBER));
		remarks.clear();
		meta.check(remarks, null, null, prev, new String[] { "Clientes" }, new String[0], null);
		assertEquals(CheckResultInterface.TYPE_RESULT_OK, remarks.get(1).getType());
	}
}
