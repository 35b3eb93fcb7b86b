/*
 * Opens the step dialog as the editor would, on a parent shell, and plays a user through it from
 * inside the dialog's own event loop. Each test loads a fresh transformation and takes the meta of
 * its step named JSON, so edits do not carry over between tests. The user actions are queued with
 * asyncExec before open() blocks; they run once the dialog loop dispatches them and end by
 * pressing OK or Cancel, which disposes the dialog and lets open() return. The tests then check
 * the returned name and the meta.
 */
package com.sytalin.pentaho.step.jsonforbdd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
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
class JsonForBDDDialogTest {
	private Shell shell;
	private TransMeta transMeta;
	private JsonForBDDMeta meta;

	@BeforeAll
	static void environment() throws Exception {
		// Done once for the class, before any transformation is loaded.
		KettleEnvironment.init();
	}

	@BeforeEach
	void load() throws Exception {
		transMeta = new TransMeta(getClass().getResource("/integracao/source/jsonforbdd.ktr").toString());
		meta = (JsonForBDDMeta) transMeta.findStep("JSON").getStepMetaInterface();
		// Parent of the dialog, disposed after each test by close.
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	private String open(Consumer<Shell> user) throws Exception {
		// Queued now but run only after open() starts dispatching events, when the dialog is the
		// first child shell of the parent.
		Display.getDefault().asyncExec(() -> user.accept(shell.getShells()[0]));
		// Returns the step name after OK, or null after Cancel.
		return OpenSettingsDialog.getStepDialog(shell, meta, transMeta, "JSON").open();
	}

	@Test
	void showsTheSettingsAndOkWritesTheEditsBack() throws Exception {
		String name = open(dialog -> {
			assertEquals("JSON for database", dialog.getText());
			assertNotNull(dialog.getImage()); // the icon named by the plug-in annotation
			// A message lookup that finds no key returns the key wrapped in exclamation marks, so
			// a leading "!" flags a missing message.
			for (Label l : find(dialog, Label.class)) assertFalse(l.getText().startsWith("!"), l.getText());
			for (Button b : find(dialog, Button.class)) assertFalse(b.getText().startsWith("!"), b.getText());
			List<Text> texts = find(dialog, Text.class);
			// Text widgets come in creation order: step name, output field, table, environment.
			assertEquals("JSON", texts.get(0).getText());
			assertEquals("json", texts.get(1).getText());
			assertEquals("clientes", texts.get(2).getText());
			assertEquals("${ENV}", texts.get(3).getText());
			// The checkbox is the first Button found because the dialog creates it before OK and
			// Cancel.
			Button fullLoad = find(dialog, Button.class).get(0);
			assertTrue(fullLoad.getSelection());

			texts.get(0).setText("JSON out");
			texts.get(1).setText("payload");
			texts.get(2).setText("orders");
			texts.get(3).setText("hml");
			fullLoad.setSelection(false);
			// OK copies all four texts and the checkbox state into the meta; the checkbox is read
			// directly, so setting it in code is enough.
			press(dialog, "OK");
		});
		assertEquals("JSON out", name);
		assertEquals("payload", meta.getOutputField());
		assertEquals("orders", meta.getTabela());
		assertEquals("hml", meta.getEnvironment());
		assertEquals(0, meta.getCheck());
	}

	@Test
	void cancelLeavesTheMetaAsItWas() throws Exception {
		String before = meta.getXML();
		String name = open(dialog -> {
			find(dialog, Text.class).get(1).setText("other");
			find(dialog, Button.class).get(0).setSelection(false);
			press(dialog, "Cancel");
		});
		assertNull(name);
		// Cancel copies nothing back, so the XML matches the snapshot.
		assertEquals(before, meta.getXML());
		// The edits above marked the meta changed; cancel puts back the flag saved when the dialog
		// opened.
		assertFalse(meta.hasChanged());
	}

	/**
	 * Fires the selection listeners of the first button whose text matches once mnemonic
	 * ampersands are removed, so "&OK" matches "OK"; throws when none matches.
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
	 * Depth-first walk of the widget tree: each control is listed before its children, siblings in
	 * creation order.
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
