// Stand-in for the host's editable grid: an SWT Table whose column 0 holds the row number and whose other
// columns follow the ColumnInfo list. A click on a cell opens a Text or CCombo editor over it; filling the
// last row adds a new empty one. There is always at least one row.
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.ui.core.PropsUI;

public class TableView extends Composite {
	public Table table;

	private ColumnInfo[] columns;
	private ModifyListener lsMod;
	private TableEditor editor;

	/**
	 * space and pr are ignored in this stub, so cells are plain text and the table keeps the
	 * default SWT look. The host's TableView styles the table through the given PropsUI and can
	 * offer variables in text cells.
	 */
	public TableView(VariableSpace space, Composite parent, int style, ColumnInfo[] columnInfo, int nrRows,
			ModifyListener lsm, PropsUI pr) {
		super(parent, SWT.NONE);
		this.columns = columnInfo;
		this.lsMod = lsm;
		setLayout(new FillLayout());

		table = new Table(this, style);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableColumn number = new TableColumn(table, SWT.RIGHT);
		number.setText("#");
		number.setWidth(40);
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(columns[i].getName());
			column.setWidth(200);
		}
		for (int i = 0; i < Math.max(nrRows, 1); i++) {
			addRow();
		}

		editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// Only a mouse click opens a cell editor in this stub. The host's TableView also moves
		// between cells and edits them from the keyboard.
		table.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
				Point pt = new Point(e.x, e.y);
				for (TableItem item : table.getItems()) {
					for (int col = 1; col <= columns.length; col++) {
						if (item.getBounds(col).contains(pt)) {
							edit(item, col);
							return;
						}
					}
				}
			}
		});
	}

	private TableItem addRow() {
		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(0, String.valueOf(table.getItemCount()));
		return item;
	}

	private void edit(final TableItem item, final int col) {
		ColumnInfo info = columns[col - 1];
		if (info.isReadOnly() || info.getType() == ColumnInfo.COLUMN_TYPE_NONE) {
			return;
		}
		final Control control;
		if (info.getType() == ColumnInfo.COLUMN_TYPE_CCOMBO) {
			CCombo combo = new CCombo(table, SWT.NONE);
			if (info.getComboValues() != null) {
				combo.setItems(info.getComboValues());
			}
			combo.setText(item.getText(col));
			combo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					cellChanged(item, col, ((CCombo) e.widget).getText());
				}
			});
			if (lsMod != null) {
				combo.addModifyListener(lsMod);
			}
			control = combo;
		} else {
			Text text = new Text(table, SWT.NONE);
			text.setText(item.getText(col));
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					cellChanged(item, col, ((Text) e.widget).getText());
				}
			});
			if (lsMod != null) {
				text.addModifyListener(lsMod);
			}
			control = text;
		}
		control.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				control.dispose();
			}
		});
		control.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_ESCAPE) {
					control.dispose();
					e.doit = false;
				}
			}
		});
		editor.setEditor(control, item, col);
		control.setFocus();
	}

	private void cellChanged(TableItem item, int col, String value) {
		item.setText(col, value);
		if (value.length() > 0 && table.indexOf(item) == table.getItemCount() - 1) {
			addRow();
		}
	}

	private boolean isEmpty(TableItem item) {
		for (int col = 1; col <= columns.length; col++) {
			if (item.getText(col).length() > 0) {
				return false;
			}
		}
		return true;
	}

	/** Number of rows with at least one filled cell. */
	public int nrNonEmpty() {
		int nr = 0;
		for (TableItem item : table.getItems()) {
			if (!isEmpty(item)) {
				nr++;
			}
		}
		return nr;
	}

	/** The index-th row with at least one filled cell, or null. */
	public TableItem getNonEmpty(int index) {
		int nr = 0;
		for (TableItem item : table.getItems()) {
			if (!isEmpty(item)) {
				if (nr == index) {
					return item;
				}
				nr++;
			}
		}
		return null;
	}
}
