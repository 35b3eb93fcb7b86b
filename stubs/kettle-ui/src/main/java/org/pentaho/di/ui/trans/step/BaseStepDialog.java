// Stand-in for the host's base class of step settings dialogs: an SWT Dialog that holds the step being
// edited, the transformation, the step name box and the OK/Cancel buttons the subclass builds, and places
// the buttons, shows the step's icon, sizes and closes the dialog shell.
package org.pentaho.di.ui.trans.step;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.ui.core.PropsUI;

public class BaseStepDialog extends Dialog {
	protected Shell shell;
	protected PropsUI props;
	protected LogChannelInterface log;
	protected boolean changed;

	protected String stepname;
	protected TransMeta transMeta;
	protected BaseStepMeta baseStepMeta;

	protected Label wlStepname;
	protected Text wStepname;
	protected FormData fdlStepname, fdStepname;

	protected Button wOK, wCancel;
	protected Listener lsOK, lsCancel;
	protected SelectionAdapter lsDef;

	public BaseStepDialog(Shell parent, BaseStepMeta baseStepMeta, TransMeta transMeta, String stepname) {
		super(parent, SWT.NONE);
		this.baseStepMeta = baseStepMeta;
		this.transMeta = transMeta;
		this.stepname = stepname;
		this.props = PropsUI.getInstance();
		this.log = KettleLogStore.getLogChannelInterfaceFactory().create(this);
	}

	/** Shows the step's icon (the image named by its @Step annotation, from the plug-in's classpath). */
	public void setShellImage(Shell shell, StepMetaInterface stepMetaInterface) {
		Step step = stepMetaInterface.getClass().getAnnotation(Step.class);
		if (step != null) {
			setShellImage(shell, stepMetaInterface.getClass(), step.image());
		}
	}

	public static void setShellImage(Shell shell, Class<?> pluginClass, String image) {
		InputStream in = image == null || image.isEmpty() ? null : pluginClass.getClassLoader().getResourceAsStream(image);
		if (in == null) {
			return;
		}
		try {
			final Image icon = new Image(shell.getDisplay(), in);
			shell.setImage(icon);
			shell.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					icon.dispose();
				}
			});
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to read
			}
		}
	}

	/** Puts the buttons side by side, centred at the bottom of the shell (below lastControl if given). */
	protected void setButtonPositions(Button[] buttons, int margin, Control lastControl) {
		positionBottomButtons(shell, buttons, margin, lastControl);
	}

	public static void positionBottomButtons(Composite composite, Button[] buttons, int margin, Control lastControl) {
		int width = 0;
		int[] widths = new int[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			widths[i] = Math.max(buttons[i].computeSize(SWT.DEFAULT, SWT.DEFAULT).x, 80);
			width += widths[i] + (i > 0 ? margin : 0);
		}
		int offset = -width / 2;
		for (int i = 0; i < buttons.length; i++) {
			FormData fd = new FormData();
			fd.left = new FormAttachment(50, offset);
			fd.right = new FormAttachment(50, offset + widths[i]);
			if (lastControl != null) {
				fd.top = new FormAttachment(lastControl, margin * 3);
			} else {
				fd.bottom = new FormAttachment(100, 0);
			}
			buttons[i].setLayoutData(fd);
			offset += widths[i] + margin;
		}
	}

	public void setSize() {
		setSize(shell);
	}

	/** Packs the shell, at least 500 pixels wide. */
	public static void setSize(Shell shell) {
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		shell.setSize(Math.max(size.x, 500), size.y);
	}

	public void dispose() {
		shell.dispose();
	}

	public void logError(String message) {
		log.logError(message);
	}
}
