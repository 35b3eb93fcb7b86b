/*
 * Opens the socket entry's dialog the way the editor does, and runs only when a display is
 * available. Each test loads the sample job, takes the entry named "Single instance" and opens its
 * dialog. Because open blocks in its event loop, the user's actions are queued with asyncExec
 * before the call and run once the loop dispatches them against the dialog shell. The tests check
 * translated labels, the values shown, OK writing the edits back and returning the same entry, and
 * Cancel returning null with the entry untouched.
 */
package com.sytalin.pentaho.step.jobsocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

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
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.ui.editor.OpenSettingsDialog;

/** Opens the dialog as the editor does, on the entry of the test job (needs a display, e.g. Xvfb). */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class JobEntrySocketDialogTest {
	private Shell shell;
	private JobMeta jobMeta;
	private JobEntrySocket entry;

	@BeforeAll
	static void environment() throws Exception {
		KettleEnvironment.init();
	}

	@BeforeEach
	void load() throws Exception {
		jobMeta = new JobMeta(getClass().getResource("/integracao/source/socket.kjb").toString(), null);
		entry = (JobEntrySocket) jobMeta.findJobEntry("Single instance", 0).getEntry();
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	private JobEntryInterface open(Consumer<Shell> user) throws Exception {
		// When the queued action runs, the dialog is the only child shell of the test shell, so
		// index 0 is the dialog.
		Display.getDefault().asyncExec(() -> user.accept(shell.getShells()[0]));
		return OpenSettingsDialog.getJobEntryDialog(shell, entry, null, jobMeta).open();
	}

	@Test
	void showsTheSettingsAndOkWritesTheEditsBack() throws Exception {
		JobEntryInterface result = open(dialog -> {
			assertEquals("Single instance (socket)", dialog.getText());
			assertNotNull(dialog.getImage()); // the icon named by the plug-in annotation
			// A text starting with "!" would mean a message key had no translation.
			for (Label l : find(dialog, Label.class)) assertFalse(l.getText().startsWith("!"), l.getText());
			for (Button b : find(dialog, Button.class)) assertFalse(b.getText().startsWith("!"), b.getText());
			List<Text> texts = find(dialog, Text.class);
			// Text order follows creation order: the name first, then the port.
			assertEquals("Single instance", texts.get(0).getText());
			assertEquals("${PORTA}", texts.get(1).getText());
			texts.get(0).setText("Guard");
			texts.get(1).setText("${OTHER_PORT}");
			press(dialog, "OK");
		});
		assertSame(entry, result);
		assertEquals("Guard", entry.getName());
		assertEquals("${OTHER_PORT}", entry.getPorta());
	}

	@Test
	void cancelLeavesTheEntryAsItWas() throws Exception {
		JobEntryInterface result = open(dialog -> {
			find(dialog, Text.class).get(1).setText("4040");
			press(dialog, "Cancel");
		});
		assertNull(result);
		assertEquals("Single instance", entry.getName());
		assertEquals("${PORTA}", entry.getPorta());
		// The port was edited, yet the flag stays false because cancel restores the value saved at
		// opening.
		assertFalse(entry.hasChanged());
	}

	static void press(Shell dialog, String label) {
		for (Button b : find(dialog, Button.class)) {
			// '&' marks a keyboard mnemonic in SWT button text, so it is removed before comparing.
			if (b.getText().replace("&", "").equals(label)) {
				// Firing Selection directly calls the button's listener, as a click would.
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/**
	 * Walks the widget tree depth-first, adding each control before its children and following the
	 * order getChildren returns.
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
