// Stand-in for the host's graphical editor, only for what it does when a step or job entry is opened:
// it loads the .ktr/.kjb, makes the plug-in's settings dialog (getDialog(...) of a step meta, or the class
// named by getDialogClassName() of a job entry), opens it, and on OK keeps the edited settings (printed here
// as the step's or entry's XML). An optional delay presses OK by itself, for a run without a user (Xvfb).
package org.pentaho.di.ui.editor;

import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.job.entry.JobEntryDialogInterface;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class OpenSettingsDialog {

	/** Makes the settings dialog of a step, as the editor does: the step meta's getDialog(...). */
	public static StepDialogInterface getStepDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String stepname)
			throws Exception {
		Method getDialog = meta.getClass().getMethod("getDialog", Shell.class, StepMetaInterface.class, TransMeta.class, String.class);
		return (StepDialogInterface) getDialog.invoke(meta, shell, meta, transMeta, stepname);
	}

	/** Makes the settings dialog of a job entry, as the editor does: the class named by getDialogClassName(). */
	public static JobEntryDialogInterface getJobEntryDialog(Shell shell, JobEntryInterface entry, Repository rep, JobMeta jobMeta)
			throws Exception {
		Class<?> dialogClass = Class.forName(entry.getDialogClassName(), true, entry.getClass().getClassLoader());
		return (JobEntryDialogInterface) dialogClass.getConstructor(Shell.class, JobEntryInterface.class, Repository.class, JobMeta.class)
				.newInstance(shell, entry, rep, jobMeta);
	}

	/** Presses the first button labelled OK found in a dialog of the given shell. */
	public static boolean pressOk(Shell parent) {
		for (Shell dialog : parent.getShells()) {
			Button ok = findButton(dialog, "OK");
			if (ok != null) {
				ok.notifyListeners(SWT.Selection, null);
				return true;
			}
		}
		return false;
	}

	private static Button findButton(Composite composite, String label) {
		for (Control child : composite.getChildren()) {
			if (child instanceof Button && ((Button) child).getText().replace("&", "").equals(label)) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button found = findButton((Composite) child, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: OpenSettingsDialog <file.ktr|file.kjb> <step or job entry name> [press OK after ms]");
			return;
		}
		KettleEnvironment.init();
		Display display = Display.getDefault();
		final Shell shell = new Shell(display);
		if (args.length > 2) {
			display.timerExec(Integer.parseInt(args[2]), new Runnable() {
				public void run() {
					pressOk(shell);
				}
			});
		}
		if (args[0].endsWith(".kjb")) {
			JobMeta jobMeta = new JobMeta(args[0], null);
			JobEntryCopy copy = jobMeta.findJobEntry(args[1], 0);
			if (copy == null) {
				System.out.println("No job entry named " + args[1]);
				return;
			}
			JobEntryInterface entry = getJobEntryDialog(shell, copy.getEntry(), null, jobMeta).open();
			System.out.println(entry == null ? "Cancelled" : entry.getXML());
		} else {
			TransMeta transMeta = new TransMeta(args[0]);
			StepMeta stepMeta = transMeta.findStep(args[1]);
			if (stepMeta == null) {
				System.out.println("No step named " + args[1]);
				return;
			}
			String stepname = getStepDialog(shell, stepMeta.getStepMetaInterface(), transMeta, args[1]).open();
			if (stepname == null) {
				System.out.println("Cancelled");
			} else {
				stepMeta.setName(stepname);
				System.out.println(stepMeta.getXML());
			}
		}
		display.dispose();
	}
}
