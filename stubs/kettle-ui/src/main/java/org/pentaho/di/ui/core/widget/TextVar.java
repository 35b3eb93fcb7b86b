// Stand-in for the host's text box that may hold ${VARIABLE} references: a plain SWT Text in a Composite.
// The text is kept as typed; the step substitutes the variables when it runs.
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.variables.VariableSpace;

public class TextVar extends Composite {
	private Text wText;

	public TextVar(VariableSpace space, Composite composite, int flags) {
		super(composite, SWT.NONE);
		setLayout(new FillLayout());
		wText = new Text(this, flags);
	}

	public Text getTextWidget() {
		return wText;
	}

	public void addModifyListener(ModifyListener lsMod) {
		wText.addModifyListener(lsMod);
	}

	public String getText() {
		return wText.getText();
	}

	public void setText(String text) {
		wText.setText(text);
	}
}
