// Stand-in for the host's column description of a TableView: header text, cell editor type and the
// choices of a combo column. The combo values are read each time a cell is edited, so setComboValues
// after the table was built shows in every table sharing this column.
package org.pentaho.di.ui.core.widget;

public class ColumnInfo {
	public static final int COLUMN_TYPE_NONE = 0;
	public static final int COLUMN_TYPE_TEXT = 1;
	public static final int COLUMN_TYPE_CCOMBO = 2;

	private String name;
	private int type;
	private String[] comboValues;
	private boolean readOnly;

	public ColumnInfo(String name, int type, String[] comboValues, boolean readOnly) {
		this.name = name;
		this.type = type;
		this.comboValues = comboValues;
		this.readOnly = readOnly;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String[] getComboValues() {
		return comboValues;
	}

	public void setComboValues(String[] comboValues) {
		this.comboValues = comboValues;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
}
