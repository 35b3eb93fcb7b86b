/*
 * Runs the step inside a real transformation: a data grid with one String field, "texto", feeds it
 * one row per given text, and the rows the step writes are collected and returned. meta builds the
 * settings from the defaults with a chosen field and mode. gzipBase64 produces encoded input on
 * its own, independent of the step. The tests check decoding, the fixed message for text that is
 * not encoded, the empty text for an unknown mode or absent field, and the null result for an
 * empty cell.
 */
package com.sytalin.pentaho.step.criptdecriptjson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.QueueRowSet;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.datagrid.DataGridMeta;

/** The step's rules, run by the host runtime: a data grid feeds it, its output rows are collected. */
class CriptDecriptJsonStepTest {

	/**
	 * Output row i comes from text i, and the result sits at index 1 because the grid supplies one
	 * field and the step appends one.
	 */
	private static List<Object[]> run(CriptDecriptJsonStepMeta meta, String... texts) throws Exception {
		DataGridMeta grid = new DataGridMeta();
		grid.setFields(new String[] { "texto" }, new String[] { "String" }, new String[] { null });
		List<List<String>> lines = new ArrayList<List<String>>();
		for (String t : texts) {
			lines.add(Arrays.asList(t));
		}
		grid.setDataLines(lines);
		TransMeta transMeta = new TransMeta();
		StepMeta input = new StepMeta("DataGrid", "Dados", grid);
		StepMeta step = new StepMeta("CriptDecriptJson", "Cript", meta);
		transMeta.addStep(input);
		transMeta.addStep(step);
		transMeta.addTransHop(new TransHopMeta(input, step));

		Trans trans = new Trans(transMeta);
		// The step has no outgoing hop, so a row set is added to it after prepareExecution creates
		// the runtime steps and before startThreads runs them; that way the rows it writes can be
		// read here.
		trans.prepareExecution(null);
		RowSet out = new QueueRowSet();
		((BaseStep) trans.findRunThread("Cript")).getOutputRowSets().add(out);
		trans.startThreads();
		trans.waitUntilFinished();
		assertEquals(0, trans.getErrors());
		List<Object[]> rows = new ArrayList<Object[]>();
		// getRowImmediate returns null once the queue is empty; after waitUntilFinished every row
		// is already queued.
		for (Object[] r = out.getRowImmediate(); r != null; r = out.getRowImmediate()) {
			rows.add(r);
		}
		return rows;
	}

	private static CriptDecriptJsonStepMeta meta(String inputField, int mode) {
		CriptDecriptJsonStepMeta meta = new CriptDecriptJsonStepMeta();
		meta.setDefault();
		meta.setInputField(inputField);
		meta.setCriptDecript(mode);
		return meta;
	}

	private static String gzipBase64(String text) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The try block closes the gzip stream before the bytes are read, so the trailer is
		// written and the data is complete.
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	@Test
	void decodingGivesTheTextBackAndAFixedMessageForTextThatIsNotEncoded() throws Exception {
		// The second text is not valid Base64, so its row carries the fixed message instead of
		// failing the run; the zero-error assertion in run also holds.
		List<Object[]> rows = run(meta("texto", 1), gzipBase64("{\"ação\":1}"), "não é base64");

		assertEquals("{\"ação\":1}", rows.get(0)[1]);
		assertEquals("Houve um erro ao tentar descriptografar o texto", rows.get(1)[1]);
	}

	@Test
	void anUnknownModeOrAnAbsentFieldAppendsAnEmptyText() throws Exception {
		assertEquals("", run(meta("texto", 2), "abc").get(0)[1]);
		assertEquals("", run(meta("outro", 0), "abc").get(0)[1]);
	}

	@Test
	void anEmptyFieldGivesAnEmptyResult() throws Exception {
		// An empty cell gives null rather than the empty text an unknown mode gives.
		assertNull(run(meta("texto", 0), "").get(0)[1]);
	}
}
