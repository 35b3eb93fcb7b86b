// Stand-in for the host's base class of job entry settings dialogs: an SWT Dialog holding the entry being
// edited, the repository (may be null) and the job; shows the entry's icon.
package org.pentaho.di.ui.job.entry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.ui.core.PropsUI;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

public class JobEntryDialog extends Dialog {
	protected JobEntryInterface jobEntryInt;
	protected Repository rep;
	protected JobMeta jobMeta;
	protected Shell shell;
	protected PropsUI props;

	public JobEntryDialog(Shell parent, JobEntryInterface jobEntry, Repository rep, JobMeta jobMeta) {
		super(parent, SWT.NONE);
		this.jobEntryInt = jobEntry;
		this.rep = rep;
		this.jobMeta = jobMeta;
		this.props = PropsUI.getInstance();
	}

	/** Shows the entry's icon (the image named by its @JobEntry annotation, from the plug-in's classpath). */
	public void setShellImage(Shell shell, JobEntryInterface jobEntryInterface) {
		JobEntry entry = jobEntryInterface.getClass().getAnnotation(JobEntry.class);
		if (entry != null) {
			BaseStepDialog.setShellImage(shell, jobEntryInterface.getClass(), entry.image());
		}
	}
}
