/*
 * Builds a resizable SWT dialog for the step's settings and runs its own event loop until the
 * shell is disposed. Rows are laid out with a FormLayout, each label and input attached to the row
 * above and split at the middle percentage. getData copies the meta into the widgets before the
 * loop starts; ok copies the widgets back and disposes, while cancel disposes without copying.
 * open returns the step name from ok, or null after cancel, and restores the meta's changed flag
 * that loading the widgets disturbs.
 */
package com.sytalin.pentaho.step.jsonforbdd;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.Const;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.ui.core.widget.TextVar;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

/**
 * Dialog for the JSON-for-database step: edits the output field name, the table name, the environment
 * and the full-load flag written into the JSON header.
 */
public class JsonForBDDDialog extends BaseStepDialog implements StepDialogInterface
{
	/**
	 * Class whose package supplies the message bundle for every BaseMessages lookup in this
	 * dialog.
	 */
	private static Class<?> PKG = JsonForBDDMeta.class; // for i18n purposes

	/**
	 * Same object as the constructor's in argument, typed so the settings can be read and written.
	 */
	private JsonForBDDMeta meta;

	private Label wlOutputField, wlTabela, wlEnvironment, wlCheck;
	/**
	 * TextVar inputs, so the user can type variable references as well as plain text.
	 */
	private TextVar wOutputField, wTabela, wEnvironment;
	private Button wCheck;
	private FormData fdlOutputField, fdOutputField, fdlTabela, fdTabela, fdlEnvironment, fdEnvironment, fdlCheck, fdCheck;

	public JsonForBDDDialog(Shell parent, Object in, TransMeta transMeta, String sname)
	{
		super(parent, (BaseStepMeta)in, transMeta, sname);
		// A meta of any other class fails here with a ClassCastException, before any widget
		// exists.
		meta = (JsonForBDDMeta)in;
	}

	/**
	 * Blocks the caller until ok or cancel disposes the shell.
	 */
	public String open()
	{
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MIN | SWT.MAX);
		props.setLook(shell);
		setShellImage(shell, meta);

		// Snapshot of the changed flag taken before any listener exists, so it can be put back
		// after getData and on cancel.
		changed = meta.hasChanged();

		// Shared by every text input: any edit, typed or set in code, marks the meta changed.
		ModifyListener lsMod = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				meta.setChanged();
			}
		};

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth  = 5;
		formLayout.marginHeight = 5;
		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG, "JsonForBDD.Name"));

		// middle is a percentage of the dialog width; labels end there and inputs start margin
		// pixels to its right.
		int middle = props.getMiddlePct();
		int margin = Const.MARGIN;

		// Step name
		wlStepname = new Label(shell, SWT.RIGHT);
		wlStepname.setText(BaseMessages.getString(PKG, "System.Label.StepName"));
		props.setLook(wlStepname);
		fdlStepname = new FormData();
		fdlStepname.left = new FormAttachment(0, 0);
		fdlStepname.top = new FormAttachment(0, margin);
		fdlStepname.right = new FormAttachment(middle, 0);
		wlStepname.setLayoutData(fdlStepname);
		wStepname = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wStepname.setText(stepname);
		props.setLook(wStepname);
		wStepname.addModifyListener(lsMod);
		fdStepname = new FormData();
		fdStepname.left = new FormAttachment(middle, margin);
		fdStepname.top = new FormAttachment(0, margin);
		fdStepname.right = new FormAttachment(100, -margin);
		wStepname.setLayoutData(fdStepname);

		// Output field
		wlOutputField = new Label(shell, SWT.RIGHT);
		wlOutputField.setText(BaseMessages.getString(PKG, "JsonForBDD.Dialog.OutputField.Label"));
		props.setLook(wlOutputField);
		fdlOutputField = new FormData();
		fdlOutputField.left = new FormAttachment(0, 0);
		// Each row's top is attached to the control of the row above, so inserting a row means
		// reattaching the row below it.
		fdlOutputField.top = new FormAttachment(wStepname, 2*margin);
		fdlOutputField.right = new FormAttachment(middle, 0);
		wlOutputField.setLayoutData(fdlOutputField);
		wOutputField = new TextVar(transMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wOutputField);
		wOutputField.addModifyListener(lsMod);
		fdOutputField = new FormData();
		fdOutputField.left = new FormAttachment(middle, margin);
		fdOutputField.top = new FormAttachment(wStepname, 2*margin);
		fdOutputField.right = new FormAttachment(100, -margin);
		wOutputField.setLayoutData(fdOutputField);

		// Table
		wlTabela = new Label(shell, SWT.RIGHT);
		wlTabela.setText(BaseMessages.getString(PKG, "JsonForBDD.Dialog.Tabela.Label"));
		props.setLook(wlTabela);
		fdlTabela = new FormData();
		fdlTabela.left = new FormAttachment(0, 0);
		fdlTabela.top = new FormAttachment(wOutputField, 2*margin);
		fdlTabela.right = new FormAttachment(middle, 0);
		wlTabela.setLayoutData(fdlTabela);
		wTabela = new TextVar(transMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wTabela);
		wTabela.addModifyListener(lsMod);
		fdTabela = new FormData();
		fdTabela.left = new FormAttachment(middle, margin);
		fdTabela.top = new FormAttachment(wOutputField, 2*margin);
		fdTabela.right = new FormAttachment(100, -margin);
		wTabela.setLayoutData(fdTabela);

		// Environment (may hold variables, the step substitutes them)
		wlEnvironment = new Label(shell, SWT.RIGHT);
		wlEnvironment.setText(BaseMessages.getString(PKG, "JsonForBDD.Dialog.Environment.Label"));
		props.setLook(wlEnvironment);
		fdlEnvironment = new FormData();
		fdlEnvironment.left = new FormAttachment(0, 0);
		fdlEnvironment.top = new FormAttachment(wTabela, 2*margin);
		fdlEnvironment.right = new FormAttachment(middle, 0);
		wlEnvironment.setLayoutData(fdlEnvironment);
		wEnvironment = new TextVar(transMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wEnvironment);
		wEnvironment.addModifyListener(lsMod);
		fdEnvironment = new FormData();
		fdEnvironment.left = new FormAttachment(middle, margin);
		fdEnvironment.top = new FormAttachment(wTabela, 2*margin);
		fdEnvironment.right = new FormAttachment(100, -margin);
		wEnvironment.setLayoutData(fdEnvironment);

		// Full load (check = 1)
		wlCheck = new Label(shell, SWT.RIGHT);
		wlCheck.setText(BaseMessages.getString(PKG, "JsonForBDD.Dialog.FullLoad.Label"));
		props.setLook(wlCheck);
		fdlCheck = new FormData();
		fdlCheck.left = new FormAttachment(0, 0);
		fdlCheck.top = new FormAttachment(wEnvironment, 2*margin);
		fdlCheck.right = new FormAttachment(middle, 0);
		wlCheck.setLayoutData(fdlCheck);
		wCheck = new Button(shell, SWT.CHECK);
		props.setLook(wCheck);
		// A checkbox raises selection events, not modify events, so it needs its own listener to
		// mark the meta changed.
		wCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				meta.setChanged();
			}
		});
		fdCheck = new FormData();
		fdCheck.left = new FormAttachment(middle, margin);
		fdCheck.top = new FormAttachment(wEnvironment, 2*margin);
		// No right attachment, so the checkbox keeps its natural width instead of stretching to
		// the edge.
		wCheck.setLayoutData(fdCheck);

		// Buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));
		// Places OK and Cancel below the checkbox, the last row.
		setButtonPositions(new Button[] { wOK, wCancel }, margin, wCheck);

		// Add listeners
		lsCancel = new Listener() {
			public void handleEvent(Event e) {
				cancel();
			}
		};
		lsOK = new Listener() {
			public void handleEvent(Event e) {
				ok();
			}
		};
		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener(SWT.Selection, lsOK);

		// Default selection, that is Enter in the step name field, acts as OK.
		lsDef = new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		};
		wStepname.addSelectionListener(lsDef);

		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter() {
			// Closing the window counts as cancel, so the step name comes back null and the
			// changed flag is restored.
			public void shellClosed(ShellEvent e) {
				cancel();
			}
		});

		setSize();

		getData();

		// getData fires the modify listeners; opening the dialog does not count as a change.
		meta.setChanged(changed);

		shell.open();
		// Runs until dispose() is called from ok or cancel; sleep waits for the next event when
		// none is queued.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Set by ok from the name field, or set to null by cancel.
		return stepname;
	}

	/**
	 * Null settings leave their inputs empty. Setting text here fires lsMod, which is why open
	 * restores the changed flag afterwards.
	 */
	private void getData() {
		if (meta.getOutputField() != null) {
			wOutputField.setText(meta.getOutputField());
		}
		if (meta.getTabela() != null) {
			wTabela.setText(meta.getTabela());
		}
		if (meta.getEnvironment() != null) {
			wEnvironment.setText(meta.getEnvironment());
		}
		// Only 1 ticks the box; 0 or any other value leaves it clear.
		wCheck.setSelection(meta.getCheck() == 1);

		// Selecting the whole name lets the user overwrite it by typing at once.
		wStepname.selectAll();
		wStepname.setFocus();
	}

	private void cancel() {
		// A null step name tells the caller the dialog was cancelled.
		stepname = null;
		// Nothing was copied into the meta, so restoring the flag is all it takes to leave the
		// meta as it was.
		meta.setChanged(changed);
		dispose();
	}

	private void ok() {
		// With an empty step name, OK does nothing and the dialog stays open.
		if (wStepname.getText().equals("")) {
			return;
		}

		// Returned by open once the shell is gone.
		stepname = wStepname.getText();

		// Texts are stored as typed, variable references included.
		meta.setOutputField(wOutputField.getText());
		meta.setTabela(wTabela.getText());
		meta.setEnvironment(wEnvironment.getText());
		// Ticked becomes 1 and clear becomes 0, the same rule getData reads back.
		meta.setCheck(wCheck.getSelection() ? 1 : 0);

		dispose();
	}
}
