// Stand-in for the host's labelled variable text box: a right-aligned label up to the middle of the
// dialog and a TextVar after it.
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.ui.core.PropsUI;

public class LabelTextVar extends Composite {
	private Label wLabel;
	private TextVar wText;

	/**
	 * The space argument only reaches TextVar, which in this stub is a plain Text box, while the
	 * host's TextVar lets the user pick variables with Ctrl+Space.
	 */
	public LabelTextVar(VariableSpace space, Composite composite, String labelText, String toolTipText) {
		super(composite, SWT.NONE);
		PropsUI props = PropsUI.getInstance();
		props.setLook(this);
		int middle = props.getMiddlePct();

		FormLayout formLayout = new FormLayout();
		setLayout(formLayout);

		wLabel = new Label(this, SWT.RIGHT);
		wLabel.setText(labelText);
		wLabel.setToolTipText(toolTipText);
		FormData fdLabel = new FormData();
		fdLabel.left = new FormAttachment(0, 0);
		fdLabel.top = new FormAttachment(0, Const.MARGIN);
		fdLabel.right = new FormAttachment(middle, 0);
		wLabel.setLayoutData(fdLabel);

		wText = new TextVar(space, this, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wText.getTextWidget().setToolTipText(toolTipText);
		FormData fdText = new FormData();
		fdText.left = new FormAttachment(middle, Const.MARGIN);
		fdText.top = new FormAttachment(0, 0);
		fdText.right = new FormAttachment(100, 0);
		wText.setLayoutData(fdText);
	}

	public String getText() {
		return wText.getText();
	}

	public void setText(String text) {
		wText.setText(text);
	}
}
