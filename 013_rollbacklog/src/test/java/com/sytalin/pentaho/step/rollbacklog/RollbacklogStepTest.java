/*
 * Runs the rollback-log step inside a real transformation and checks its output rows and error
 * count. The run helper hops a data grid with the columns id (Integer), nome (String) and valor
 * (Number) into the step named Rollback, attaches a queue as that step's output, runs every thread
 * to the end and drains the queue. The meta helper builds the step settings from their defaults
 * plus the given select fields.
 */
package com.sytalin.pentaho.step.rollbacklog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.QueueRowSet;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.datagrid.DataGridMeta;

import com.sytalin.pentaho.step.rollbacklog.RollbacklogStepMeta.SelectField;

/** The step's rules, run by the host runtime: a data grid feeds it, its output rows are collected. */
class RollbacklogStepTest {

	/**
	 * Set anew by each run call, so a test can read the error count of its last run afterwards.
	 */
	private Trans trans;

	private List<Object[]> run(RollbacklogStepMeta meta, List<List<String>> lines) throws Exception {
		DataGridMeta grid = new DataGridMeta();
		// The format array of three nulls leaves every grid column without a format.
		grid.setFields(new String[] { "id", "nome", "valor" }, new String[] { "Integer", "String", "Number" },
				new String[3]);
		grid.setDataLines(lines);
		TransMeta transMeta = new TransMeta();
		StepMeta input = new StepMeta("DataGrid", "Dados", grid);
		StepMeta step = new StepMeta("Rollbacklog", "Rollback", meta);
		transMeta.addStep(input);
		transMeta.addStep(step);
		transMeta.addTransHop(new TransHopMeta(input, step));

		trans = new Trans(transMeta);
		trans.prepareExecution(null);
		RowSet out = new QueueRowSet();
		((BaseStep) trans.findRunThread("Rollback")).getOutputRowSets().add(out);
		trans.startThreads();
		trans.waitUntilFinished();
		List<Object[]> rows = new ArrayList<Object[]>();
		// Once waitUntilFinished returns, no more rows arrive, so reading until getRowImmediate
		// gives null empties the queue.
		for (Object[] r = out.getRowImmediate(); r != null; r = out.getRowImmediate()) {
			rows.add(r);
		}
		return rows;
	}

	private static RollbacklogStepMeta meta(SelectField... fields) {
		RollbacklogStepMeta meta = new RollbacklogStepMeta();
		meta.setDefault();
		meta.setSelectFields(fields);
		return meta;
	}

	@Test
	void selectedFieldsAreRenamedAndTheOtherKeyNamesTheRow() throws Exception {
		RollbacklogStepMeta meta = meta(new SelectField("id", "chave"), new SelectField("nome", null),
				new SelectField("valor", null));
		meta.setOtherkey(true);
		meta.setSelectItems("chave");

		// Only the first line has an empty nome, so one row comes out. Its message sits at index
		// 3, after the three grid columns, and names the renamed key chave with its value 7.
		List<Object[]> rows = run(meta, Arrays.asList(Arrays.asList("7", "", "3"), Arrays.asList("8", "Ana", "4")));

		assertEquals(0, trans.getErrors());
		assertEquals(1, rows.size());
		assertEquals(7L, rows.get(0)[0]);
		assertEquals("FATAL: nome está nulo. O chave é 7.", rows.get(0)[3]);
	}

	@Test
	void twoSelectedFieldsWithOneOutputNameStopTheTransformationWithAnError() throws Exception {
		// Renaming id to nome clashes with the selected nome. The test expects this clash to be
		// one transformation error and to let no row through.
		List<Object[]> rows = run(meta(new SelectField("id", "nome"), new SelectField("nome", null)),
				Arrays.asList(Arrays.asList("7", "", "3")));

		assertEquals(1, trans.getErrors());
		assertTrue(rows.isEmpty());
	}

	@Test
	void oneSelectedFieldIsCheckedAlone() throws Exception {
		List<Object[]> rows = run(meta(new SelectField("nome", null)), Arrays.asList(Arrays.asList("7", "", "3")));

		assertEquals(1, rows.size());
		// With a single selected field, the message sits at index 1. It names codigoerp, which
		// this test never sets, with the value null.
		assertEquals("FATAL: nome está nulo. O codigoerp é null.", rows.get(0)[1]);
	}
}
