/*
 * An SWT dialog that edits a socket job entry's name and port. open builds the shell and widgets,
 * fills them from the entry through getData and then runs the event loop until the shell is
 * disposed. ok copies both texts into the entry, while cancel restores the entry's changed flag
 * and drops the entry. Because open returns the field after the loop, the caller gets the entry
 * after OK and null after Cancel or closing the window. The changed flag saved at opening keeps
 * filling and cancelling from marking the entry as modified.
 */
package com.sytalin.pentaho.step.jobsocket;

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
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryDialogInterface;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.ui.core.widget.TextVar;
import org.pentaho.di.ui.job.entry.JobEntryDialog;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

/**
 * Dialog for the socket job entry: edits the entry name and the port it holds (a number or a ${VARIABLE}).
 */
public class JobEntrySocketDialog extends JobEntryDialog implements JobEntryDialogInterface
{
	/**
	 * Message keys are looked up relative to JobEntrySocket's package.
	 */
	private static Class<?> PKG = JobEntrySocket.class; // for i18n purposes

	private JobEntrySocket jobEntry;

	private Label wlName, wlPorta;
	private Text wName;
	private TextVar wPorta;
	private FormData fdlName, fdName, fdlPorta, fdPorta;
	private Button wOK, wCancel;
	/**
	 * The entry's changed state at opening; it is restored after getData and on cancel.
	 */
	private boolean changed;

	public JobEntrySocketDialog(Shell parent, JobEntryInterface jobEntryInt, Repository rep, JobMeta jobMeta)
	{
		super(parent, jobEntryInt, rep, jobMeta);
		jobEntry = (JobEntrySocket) jobEntryInt;
	}

	public JobEntryInterface open()
	{
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MIN | SWT.MAX);
		props.setLook(shell);
		setShellImage(shell, jobEntry);

		changed = jobEntry.hasChanged();

		// Any edit in either field marks the entry as changed.
		ModifyListener lsMod = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				jobEntry.setChanged();
			}
		};

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth  = 5;
		formLayout.marginHeight = 5;
		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG, "SocketJobEntry.Name"));

		// Labels span from the left edge to the middle percentage; fields span from the middle
		// plus the margin to the right edge minus the margin.
		int middle = props.getMiddlePct();
		int margin = Const.MARGIN;

		// Entry name
		wlName = new Label(shell, SWT.RIGHT);
		wlName.setText(BaseMessages.getString(PKG, "SocketJobEntry.Dialog.Name.Label"));
		props.setLook(wlName);
		fdlName = new FormData();
		fdlName.left = new FormAttachment(0, 0);
		fdlName.top = new FormAttachment(0, margin);
		fdlName.right = new FormAttachment(middle, 0);
		wlName.setLayoutData(fdlName);
		wName = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wName);
		wName.addModifyListener(lsMod);
		fdName = new FormData();
		fdName.left = new FormAttachment(middle, margin);
		fdName.top = new FormAttachment(0, margin);
		fdName.right = new FormAttachment(100, -margin);
		wName.setLayoutData(fdName);

		// Port
		wlPorta = new Label(shell, SWT.RIGHT);
		wlPorta.setText(BaseMessages.getString(PKG, "SocketJobEntry.Dialog.Porta.Label"));
		props.setLook(wlPorta);
		fdlPorta = new FormData();
		fdlPorta.left = new FormAttachment(0, 0);
		fdlPorta.top = new FormAttachment(wName, 2*margin);
		fdlPorta.right = new FormAttachment(middle, 0);
		wlPorta.setLayoutData(fdlPorta);
		// TextVar takes jobMeta as its variable space.
		wPorta = new TextVar(jobMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wPorta);
		wPorta.addModifyListener(lsMod);
		fdPorta = new FormData();
		fdPorta.left = new FormAttachment(middle, margin);
		fdPorta.top = new FormAttachment(wName, 2*margin);
		fdPorta.right = new FormAttachment(100, -margin);
		wPorta.setLayoutData(fdPorta);

		// Buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));
		// Places OK and Cancel below the port field.
		BaseStepDialog.positionBottomButtons(shell, new Button[] { wOK, wCancel }, margin, wPorta);

		wOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				ok();
			}
		});
		wCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				cancel();
			}
		});

		// Pressing Enter in the name field acts as OK.
		wName.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		});

		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				cancel();
			}
		});

		BaseStepDialog.setSize(shell);

		getData();

		// getData fires the modify listeners; opening the dialog does not count as a change.
		jobEntry.setChanged(changed);

		shell.open();
		// Blocks here until ok or cancel disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return jobEntry;
	}

	private void getData() {
		if (jobEntry.getName() != null) {
			wName.setText(jobEntry.getName());
		}
		// A null port leaves the field empty instead of failing.
		if (jobEntry.getPorta() != null) {
			wPorta.setText(jobEntry.getPorta());
		}

		// Selecting the whole name lets typing replace it at once.
		wName.selectAll();
		wName.setFocus();
	}

	private void cancel() {
		// A null entry tells the caller the dialog was cancelled.
		jobEntry.setChanged(changed);
		jobEntry = null;
		shell.dispose();
	}

	private void ok() {
		// With an empty name, OK does nothing and the dialog stays open.
		if (wName.getText().equals("")) {
			return;
		}

		jobEntry.setName(wName.getText());
		// The port is stored exactly as typed, so a ${VARIABLE} stays unresolved in the entry.
		jobEntry.setPorta(wPorta.getText());

		shell.dispose();
	}
}
