/*
 * Drives the real step dialog from inside its own event loop. A timer callback finds the dialog's
 * text boxes and buttons, changes the port and presses OK. The blocking open() then returns, and
 * the test checks that only the port changed while both tables were kept. Runs only when DISPLAY
 * is set.
 */
package calritix.kettle.middlewareWS;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.ui.core.widget.TextVar;

/** Opens the settings dialog as the host's editor does; needs an X display (e.g. Xvfb). */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class TopazWSStepDialogTest {

	@Test
	void okStoresTheEditedSettingsAndKeepsTheTables() {
		// Defaults first, then a single sent row, so the assertions below show what OK keeps.
		TopazWSStepMeta meta = new TopazWSStepMeta();
		meta.setDefault();
		meta.allocateInput(1);
		meta.getFieldName()[0] = "PSCLIENTE";
		meta.getFieldType()[0] = ValueMetaInterface.TYPE_STRING;
		meta.getFieldValue()[0] = "nombre";

		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		// Runs on the UI thread after 500 ms, while open() below is dispatching events, so it can
		// act on the dialog.
		display.timerExec(500, () -> {
			// The dialog is the first child shell of parent, created by open().
			Shell dialog = parent.getShells()[0];
			List<TextVar> texts = new ArrayList<>();
			List<Button> buttons = new ArrayList<>();
			collect(dialog, texts, buttons);
			texts.get(1).setText("9090"); // ip, port, user, password, service
			String ok = BaseMessages.getString(TopazWSStepMeta.class, "System.Button.OK");
			// OK is found by its translated label, the same text the dialog gives the button.
			for (Button button : buttons) {
				if (ok.equals(button.getText())) {
					// Fires the OK listener directly, so ok() copies the widgets into meta and
					// disposes the dialog, which ends open()'s loop.
					button.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		});
		// Blocks until the timer presses OK; "Topaz WS" coming back shows the step name box was
		// not empty.
		String name = meta.getDialog(parent, meta, new TransMeta(), "Topaz WS").open();
		parent.dispose();

		assertEquals("Topaz WS", name);
		// The timer's edit reaches meta, while IP and password keep the values the dialog loaded.
		assertEquals("9090", meta.getServerPort());
		assertEquals("localhost", meta.getServerIP());
		assertEquals("<password>", meta.getPassword());
		assertArrayEquals(new String[] { "PSCLIENTE" }, meta.getFieldName());
		assertArrayEquals(new int[] { ValueMetaInterface.TYPE_STRING }, meta.getFieldType());
		assertArrayEquals(new String[] { "nombre" }, meta.getFieldValue());
		// The lookup table was never touched, so setData stores the same four rows the dialog
		// loaded.
		assertArrayEquals(new String[] { "error", "errorCode", "status", "STATUS" }, meta.getLookFieldName());
		assertArrayEquals(new String[] { "MENSAJE_ERROR", "CODIGO_ERROR", "STATUS_SERVICIO", "STATUS_EJECUCION" },
				meta.getOutputFieldName());
	}

	/**
	 * Walks the widget tree depth first. TextVar and Button are tested before Composite, so a
	 * match is collected as a whole and not searched inside.
	 */
	private static void collect(Composite parent, List<TextVar> texts, List<Button> buttons) {
		for (Control child : parent.getChildren()) {
			if (child instanceof TextVar) {
				texts.add((TextVar) child);
			} else if (child instanceof Button) {
				buttons.add((Button) child);
			} else if (child instanceof Composite) {
				collect((Composite) child, texts, buttons);
			}
		}
	}
}
