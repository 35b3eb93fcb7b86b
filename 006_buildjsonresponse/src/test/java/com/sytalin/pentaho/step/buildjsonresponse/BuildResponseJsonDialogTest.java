/*
 * Opens the Build Response JSON step dialog through OpenSettingsDialog, on the Build JSON step of
 * a transformation loaded from resources; the Kettle environment is initialised once for the
 * class. open returns only when the dialog closes, so the test helper queues the simulated user
 * actions with asyncExec. Those actions run inside the dialog's event loop and end by pressing OK
 * or Cancel. The find helper walks the widget tree depth first, so tests select text fields and
 * tables by their position in creation order. The class is skipped when DISPLAY is unset.
 */
package com.sytalin.pentaho.step.buildjsonresponse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.ui.editor.OpenSettingsDialog;

/** Opens the dialog as the editor does, on the step of the test transformation (needs a display, e.g. Xvfb). */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class BuildResponseJsonDialogTest {
	private Shell shell;
	private TransMeta transMeta;
	private BuildResponseJsonMeta meta;

	@BeforeAll
	static void environment() throws Exception {
		KettleEnvironment.init();
	}

	@BeforeEach
	void load() throws Exception {
		transMeta = new TransMeta(getClass().getResource("/integracao/source/buildresponsejson.ktr").toString());
		meta = (BuildResponseJsonMeta) transMeta.findStep("Build JSON").getStepMetaInterface();
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	private String open(Consumer<Shell> user) throws Exception {
		// shell.getShells()[0] is the dialog, the first child shell of the test shell, available
		// once the queued runnable executes inside the dialog's loop.
		Display.getDefault().asyncExec(() -> user.accept(shell.getShells()[0]));
		// Returns the step name when OK is pressed and null on Cancel, as the two tests assert.
		return OpenSettingsDialog.getStepDialog(shell, meta, transMeta, "Build JSON").open();
	}

	@Test
	void showsTheSettingsAndOkWritesTheEditsBack() throws Exception {
		String name = open(dialog -> {
			assertEquals("Build Response JSON", dialog.getText());
			assertNotNull(dialog.getImage()); // the icon named by the plug-in annotation
			assertLabelsFromBundle(dialog);
			List<Text> texts = find(dialog, Text.class);
			// The text fields in order are the step name, the timestamp field and the output
			// field.
			assertEquals("Build JSON", texts.get(0).getText());
			assertEquals("ts", texts.get(1).getText());
			assertEquals("json", texts.get(2).getText());
			List<Table> tables = find(dialog, Table.class);
			Table header = tables.get(0);
			// In each table row, column 1 holds the JSON name and column 2 holds the stream entry.
			assertEquals("Company", header.getItem(0).getText(1));
			assertEquals("company", header.getItem(0).getText(2));
			assertEquals("EAI", header.getItem(1).getText(2));
			assertEquals("MessageId", tables.get(1).getItem(0).getText(1));

			texts.get(0).setText("Build JSON 2");
			texts.get(1).setText("stamp");
			// the stream column offers the previous step's fields plus the timestamp field
			Rectangle cell = header.getItem(0).getBounds(2);
			Event click = new Event();
			click.x = cell.x + 2;
			click.y = cell.y + 2;
			header.notifyListeners(SWT.MouseDown, click);
			// The items are sorted: company, id and status, plus stamp, the timestamp field name
			// just typed.
			assertArrayEquals(new String[] { "company", "id", "stamp", "status" }, find(header, CCombo.class).get(0).getItems());

			header.getItem(1).setText(1, "Origin");
			// Both columns of this row are cleared, so the dialog drops the row when OK is
			// pressed.
			tables.get(2).getItem(1).setText(1, "");
			tables.get(2).getItem(1).setText(2, "");
			press(dialog, "OK");
		});
		assertEquals("Build JSON 2", name);
		assertEquals("stamp", meta.getCurrentTimeStampIndex());
		assertEquals("json", meta.getOutputFieldIndex());
		assertArrayEquals(new String[] { "Company", "Origin" }, meta.getFieldValueHeader());
		// The header stream entries keep company and the literal text EAI.
		assertArrayEquals(new String[] { "company", "EAI" }, meta.getFieldStreamHeader());
		// an emptied row is dropped
		assertArrayEquals(new String[] { "Status" }, meta.getFieldValueProcessingInformation());
		assertArrayEquals(new String[] { "Id" }, meta.getFieldValueReturnContent());
	}

	@Test
	void cancelLeavesTheMetaAsItWas() throws Exception {
		// The meta's XML is captured first so the test can show that Cancel changes nothing.
		String before = meta.getXML();
		String name = open(dialog -> {
			find(dialog, Text.class).get(1).setText("other");
			find(dialog, Table.class).get(0).getItem(0).setText(1, "X");
			press(dialog, "Cancel");
		});
		assertNull(name);
		assertEquals(before, meta.getXML());
		assertFalse(meta.hasChanged());
	}

	/**
	 * Collects the texts of labels, buttons, tab items and table columns. The test fails if any
	 * starts with "!", the form Kettle's message lookup gives a key missing from the bundle.
	 */
	static void assertLabelsFromBundle(Composite dialog) {
		List<String> texts = new ArrayList<String>();
		for (Label l : find(dialog, Label.class)) texts.add(l.getText());
		for (Button b : find(dialog, Button.class)) texts.add(b.getText());
		for (CTabFolder f : find(dialog, CTabFolder.class)) for (CTabItem i : f.getItems()) texts.add(i.getText());
		for (Table t : find(dialog, Table.class)) for (TableColumn c : t.getColumns()) texts.add(c.getText());
		for (String t : texts) assertFalse(t.startsWith("!"), t);
	}

	/**
	 * Matches a button by its text with the & mnemonic markers removed, so "&OK" matches "OK",
	 * then fires a Selection event on it directly. Throws AssertionError when no button matches.
	 */
	static void press(Shell dialog, String label) {
		for (Button b : find(dialog, Button.class)) {
			if (b.getText().replace("&", "").equals(label)) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/**
	 * Recursive depth-first search. A matching Composite is added before its own children, so the
	 * list follows the widget tree's order.
	 */
	static <T> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Composite) found.addAll(find((Composite) c, type));
		}
		return found;
	}
}
