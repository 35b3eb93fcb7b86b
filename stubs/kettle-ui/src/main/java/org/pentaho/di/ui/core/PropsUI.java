// Stand-in for the host's user-interface properties: the dialogs keep the plain SWT look, so setLook does
// nothing; getMiddlePct gives where labels end and input boxes start (percent of the dialog width).
package org.pentaho.di.ui.core;

import org.eclipse.swt.widgets.Control;
import org.pentaho.di.core.Props;

public class PropsUI extends Props {
	private static PropsUI instance;

	public static PropsUI getInstance() {
		if (instance == null) {
			instance = new PropsUI();
		}
		return instance;
	}

	public void setLook(Control widget) {
		setLook(widget, WIDGET_STYLE_DEFAULT);
	}

	public void setLook(Control widget, int style) {
	}

	public int getMiddlePct() {
		return 35;
	}
}
