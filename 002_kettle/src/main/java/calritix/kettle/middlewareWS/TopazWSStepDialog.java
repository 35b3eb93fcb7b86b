/*
 * Settings dialog for the Topaz web-service step, built and run by open(). open() lays out the
 * step name and five connection lines, each attached below the one before, then a tab folder of
 * two TableViews and the OK and Cancel buttons. It fills the stream-field choices, copies meta
 * into the widgets with getData and then runs the SWT event loop until ok() or cancel() disposes
 * the shell. ok() writes every widget back into meta through setData. cancel() leaves meta's
 * values alone and only restores the changed flag captured at the start.
 */
package calritix.kettle.middlewareWS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.Props;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.core.widget.TextVar;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

/**
 * Dialog for the Topaz web-service step. It edits the service connection (ip, port, user,
 * password, service name) and two tables on tabs: the fields sent in the request (request name,
 * type, stream field) and the lookups (response element, output field).
 */
public class TopazWSStepDialog extends BaseStepDialog implements StepDialogInterface {

	/**
	 * Class whose package BaseMessages uses to look up every label, tab and button text in this
	 * dialog.
	 */
	private static Class<?> PKG = TopazWSStepMeta.class; // for i18n purposes

	/**
	 * The step settings: getData reads them into the widgets and ok() overwrites them through
	 * setData.
	 */
	private TopazWSStepMeta meta;

	/**
	 * Built by addTextLine in this order, and each is laid out below the previous one; their text
	 * goes into meta exactly as typed.
	 */
	private TextVar wServerIP, wServerPort, wUser, wPassword, wServiceName;

	private CTabFolder wTabFolder;
	private CTabItem wSentTab, wLookupTab;

	/**
	 * Request fields: column 1 is the request name, 2 the type description and 3 the stream field
	 * read from each row.
	 */
	private TableView wtSent;
	/**
	 * Lookups: column 1 is the reply element name and column 2 the output field that receives its
	 * text.
	 */
	private TableView wtLookup;

	/**
	 * Kept as a field because setComboBoxes fills column 2's choices after the table already
	 * exists.
	 */
	private ColumnInfo[] ciSent;
	private ColumnInfo[] ciLookup;

	/**
	 * in must be a TopazWSStepMeta, since it is cast to that type here; any other type fails with
	 * ClassCastException.
	 */
	public TopazWSStepDialog(Shell parent, Object in, TransMeta transMeta, String sname) {
		super(parent, (BaseStepMeta) in, transMeta, sname);
		meta = (TopazWSStepMeta) in;
	}

	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MIN | SWT.MAX);
		props.setLook(shell);
		setShellImage(shell, meta);

		// Taken before any widget is filled, so cancel() and open() can put back the flag that
		// getData's modify events would set.
		changed = meta.hasChanged();

		// Shared by the step name, every text line and both tables, so any edit marks the step as
		// changed.
		ModifyListener lsMod = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				meta.setChanged();
			}
		};

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = Const.FORM_MARGIN;
		formLayout.marginHeight = Const.FORM_MARGIN;
		shell.setLayout(formLayout);
		shell.setText(BaseMessages.getString(PKG, "TopazWSPlugin.Dialog.Shell.Title"));

		// Percentage of the width where labels end and inputs begin; every line in the form uses
		// it.
		int middle = props.getMiddlePct();
		int margin = Const.MARGIN;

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

		// Connection settings, one labelled line each, below the step name.
		wServerIP = addTextLine("TopazWSPlugin.Dialog.ServerIP.Label", wStepname, SWT.NONE, lsMod, middle, margin);
		// Each line is attached below the control passed in, so changing this order also changes
		// the vertical layout.
		wServerPort = addTextLine("TopazWSPlugin.Dialog.ServerPort.Label", wServerIP, SWT.NONE, lsMod, middle, margin);
		wUser = addTextLine("TopazWSPlugin.Dialog.User.Label", wServerPort, SWT.NONE, lsMod, middle, margin);
		// SWT.PASSWORD is ORed into the box's style, so the typed text is masked.
		wPassword = addTextLine("TopazWSPlugin.Dialog.Password.Label", wUser, SWT.PASSWORD, lsMod, middle, margin);
		// The tab folder's top is attached to this last line, so a new connection line must become
		// that anchor.
		wServiceName = addTextLine("TopazWSPlugin.Dialog.ServiceName.Label", wPassword, SWT.NONE, lsMod, middle, margin);

		wTabFolder = new CTabFolder(shell, SWT.BORDER);
		props.setLook(wTabFolder, Props.WIDGET_STYLE_TAB);

		// ////////////////////////
		// START OF Sent TAB ///
		// ////////////////////////
		wSentTab = new CTabItem(wTabFolder, SWT.NONE);
		wSentTab.setText(BaseMessages.getString(PKG, "TopazWSPlugin.Dialog.Sent.Tab"));

		Composite wSentComp = newTabComposite();

		// The type column offers the type descriptions that getXML writes and loadXML reads back.
		ciSent = new ColumnInfo[3];
		// This column order matches the item.setText and getText indexes 1 to 3 in getData and
		// setData.
		ciSent[0] = new ColumnInfo(BaseMessages.getString(PKG, "TopazWSPlugin.Dialog.ColumnInfo.FieldName"), ColumnInfo.COLUMN_TYPE_TEXT, new String[] { "" }, false);
		ciSent[1] = new ColumnInfo(BaseMessages.getString(PKG, "TopazWSPlugin.Dialog.ColumnInfo.FieldType"), ColumnInfo.COLUMN_TYPE_CCOMBO, ValueMeta.getTypes(), false);
		// Starts with a single empty choice; setComboBoxes replaces it with the incoming field
		// names.
		ciSent[2] = new ColumnInfo(BaseMessages.getString(PKG, "TopazWSPlugin.Dialog.ColumnInfo.FieldValue"), ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { "" }, false);

		// One row per stored field, so getData's getItem(i) has a row for each entry; for example,
		// two stored fields give two rows.
		int sentRows = (meta.getFieldName() != null ? meta.getFieldName().length : 1);
		wtSent = new TableView(transMeta, wSentComp,
				SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER,
				ciSent, sentRows, lsMod, props);
		fillTab(wSentTab, wSentComp, wtSent, margin);

		// ////////////////////////
		// START OF Lookup TAB ///
		// ////////////////////////
		wLookupTab = new CTabItem(wTabFolder, SWT.NONE);
		wLookupTab.setText(BaseMessages.getString(PKG, "TopazWSPlugin.Dialog.Lookup.Tab"));

		Composite wLookupComp = newTabComposite();

		ciLookup = new ColumnInfo[2];
		ciLookup[0] = new ColumnInfo(BaseMessages.getString(PKG, "TopazWSPlugin.Dialog.ColumnInfo.LookFieldName"), ColumnInfo.COLUMN_TYPE_TEXT, new String[] { "" }, false);
		ciLookup[1] = new ColumnInfo(BaseMessages.getString(PKG, "TopazWSPlugin.Dialog.ColumnInfo.OutputFieldName"), ColumnInfo.COLUMN_TYPE_TEXT, new String[] { "" }, false);

		// Same sizing rule as the sent table, based on the lookup arrays.
		int lookupRows = (meta.getLookFieldName() != null ? meta.getLookFieldName().length : 1);
		wtLookup = new TableView(transMeta, wLookupComp,
				SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER,
				ciLookup, lookupRows, lsMod, props);
		fillTab(wLookupTab, wLookupComp, wtLookup, margin);

		// Buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel"));
		// Places the buttons along the bottom of the shell; the tab folder is stretched down to
		// them.
		setButtonPositions(new Button[] { wOK, wCancel }, margin, null);

		FormData fdTabFolder = new FormData();
		fdTabFolder.left = new FormAttachment(0, 0);
		fdTabFolder.top = new FormAttachment(wServiceName, margin);
		fdTabFolder.right = new FormAttachment(100, 0);
		// With the top on the service name line and the bottom above OK, the tables take whatever
		// height is left when the shell is resized.
		fdTabFolder.bottom = new FormAttachment(wOK, -margin);
		wTabFolder.setLayoutData(fdTabFolder);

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

		// Pressing Enter in the step name box confirms the dialog in the same way as the OK
		// button.
		lsDef = new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		};

		wStepname.addSelectionListener(lsDef);

		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter() {
			// Closing the window through the title bar or the keyboard goes through cancel(), so
			// meta keeps its values.
			public void shellClosed(ShellEvent e) {
				cancel();
			}
		});

		// Index 0 is the sent tab, created first.
		wTabFolder.setSelection(0);

		setSize();

		// Needs stepname, which the base dialog set in the constructor, to find this step and the
		// fields that reach it.
		setComboBoxes();
		// The tables were given as many rows as meta's arrays before this point, which getData
		// relies on.
		getData();

		// getData fires the modify listeners; opening the dialog must not mark the step as changed.
		meta.setChanged(changed);

		// Blocks here until ok() or cancel() disposes the shell, then returns stepname: the edited
		// name after OK, null after Cancel.
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return stepname;
	}

	/** A right-aligned label and a text box on one line below the control above. */
	private TextVar addTextLine(String labelKey, Control above, int style, ModifyListener lsMod, int middle, int margin) {
		Label label = new Label(shell, SWT.RIGHT);
		label.setText(BaseMessages.getString(PKG, labelKey));
		props.setLook(label);
		FormData fdLabel = new FormData();
		fdLabel.left = new FormAttachment(0, 0);
		fdLabel.top = new FormAttachment(above, margin);
		fdLabel.right = new FormAttachment(middle, 0);
		label.setLayoutData(fdLabel);
		TextVar text = new TextVar(transMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER | style);
		props.setLook(text);
		text.addModifyListener(lsMod);
		FormData fdText = new FormData();
		fdText.left = new FormAttachment(middle, margin);
		fdText.top = new FormAttachment(above, margin);
		fdText.right = new FormAttachment(100, -margin);
		text.setLayoutData(fdText);
		return text;
	}

	/**
	 * Content panel for one tab, with a 3-pixel inner margin; its parent is wTabFolder, so that
	 * must be created first.
	 */
	private Composite newTabComposite() {
		Composite comp = new Composite(wTabFolder, SWT.NONE);
		props.setLook(comp);
		FormLayout layout = new FormLayout();
		layout.marginWidth = 3;
		layout.marginHeight = 3;
		comp.setLayout(layout);
		return comp;
	}

	/** The table fills its tab. */
	private void fillTab(CTabItem tab, Composite comp, TableView table, int margin) {
		FormData fdTable = new FormData();
		fdTable.left = new FormAttachment(0, 0);
		fdTable.top = new FormAttachment(0, 0);
		fdTable.right = new FormAttachment(100, -margin);
		fdTable.bottom = new FormAttachment(100, -2 * margin);
		table.setLayoutData(fdTable);

		FormData fdComp = new FormData();
		fdComp.left = new FormAttachment(0, 0);
		fdComp.top = new FormAttachment(0, 0);
		fdComp.right = new FormAttachment(100, 0);
		fdComp.bottom = new FormAttachment(100, 0);
		comp.setLayoutData(fdComp);

		comp.layout();
		tab.setControl(comp);
	}

	/**
	 * A null step name tells open's caller that nothing was accepted. The changed flag is reset to
	 * its value at opening, dropping the marks left by edits.
	 */
	private void cancel() {
		stepname = null;
		meta.setChanged(changed);
		dispose();
	}

	/**
	 * With an empty step name the click does nothing and the dialog stays open; nothing is written
	 * to meta.
	 */
	private void ok() {
		if (wStepname.getText().equals("")) {
			return;
		}
		stepname = wStepname.getText();
		// Must run before dispose(), because it reads the widgets' text.
		setData(meta);
		dispose();
	}

	/**
	 * Null settings are shown as empty text. Writing the text fires lsMod, and open() undoes that
	 * right after.
	 */
	private void getData() {
		wServerIP.setText(Const.NVL(meta.getServerIP(), ""));
		wServerPort.setText(Const.NVL(meta.getServerPort(), ""));
		wUser.setText(Const.NVL(meta.getUser(), ""));
		wPassword.setText(Const.NVL(meta.getPassword(), ""));
		wServiceName.setText(Const.NVL(meta.getServiceName(), ""));

		// TableView column 0 is the row number, so data columns start at 1.
		for (int i = 0; i < meta.getFieldName().length; i++) {
			TableItem item = wtSent.table.getItem(i);
			item.setText(1, Const.NVL(meta.getFieldName()[i], ""));
			// The stored type is an int code; the column shows its description, the same text the
			// combo offers.
			item.setText(2, ValueMeta.getTypeDesc(meta.getFieldType()[i]));
			item.setText(3, Const.NVL(meta.getFieldValue()[i], ""));
		}

		for (int i = 0; i < meta.getLookFieldName().length; i++) {
			TableItem item = wtLookup.table.getItem(i);
			item.setText(1, Const.NVL(meta.getLookFieldName()[i], ""));
			item.setText(2, Const.NVL(meta.getOutputFieldName()[i], ""));
		}

		// Selects the whole step name and gives it focus, so typing replaces it at once.
		wStepname.selectAll();
		wStepname.setFocus();
	}

	/**
	 * Replaces all of info's settings with the dialog's contents, including both field lists.
	 */
	private void setData(TopazWSStepMeta info) {
		info.setServerIP(wServerIP.getText());
		info.setServerPort(wServerPort.getText());
		info.setUser(wUser.getText());
		info.setPassword(wPassword.getText());
		info.setServiceName(wServiceName.getText());

		// Blank rows are skipped, so the stored arrays have no gaps.
		int nrRows = wtSent.nrNonEmpty();
		// The arrays are sized to the non-empty rows only; for example, three rows with the middle
		// one blank give two entries, taken from rows 1 and 3.
		info.allocateInput(nrRows);
		for (int i = 0; i < nrRows; i++) {
			TableItem item = wtSent.getNonEmpty(i);
			info.getFieldName()[i] = Const.NVL(item.getText(1), "");
			// An unknown type description falls back to String, as loadXML does.
			int type = ValueMeta.getType(item.getText(2));
			// Any result of 0 or below, including an empty type cell, is stored as TYPE_STRING.
			info.getFieldType()[i] = type > 0 ? type : ValueMeta.TYPE_STRING;
			info.getFieldValue()[i] = Const.NVL(item.getText(3), "");
		}

		nrRows = wtLookup.nrNonEmpty();
		// Same rule for the lookups: blank rows are dropped and the arrays are reallocated to the
		// number of filled rows.
		info.allocateOutput(nrRows);
		for (int i = 0; i < nrRows; i++) {
			TableItem item = wtLookup.getNonEmpty(i);
			info.getLookFieldName()[i] = Const.NVL(item.getText(1), "");
			info.getOutputFieldName()[i] = Const.NVL(item.getText(2), "");
		}
	}

	/** Offers the incoming stream fields, sorted, in the sent table's stream field column. */
	private void setComboBoxes() {
		// Returns null when no step with this name is in the transformation; the stream-field
		// column then keeps its single empty choice.
		StepMeta stepMeta = transMeta.findStep(stepname);
		if (stepMeta != null) {
			try {
				// Fields of the rows that arrive at this step from the steps before it.
				RowMetaInterface row = transMeta.getPrevStepFields(stepMeta);
				String[] fieldNames = new String[row.size()];
				for (int i = 0; i < row.size(); i++) {
					fieldNames[i] = row.getValueMeta(i).getName();
				}
				// Sorted so the choices appear in alphabetical order rather than stream order.
				Const.sortStrings(fieldNames);
				ciSent[2].setComboValues(fieldNames);
			} catch (KettleException e) {
				// Only logs the failure; the dialog still opens, with no field choices.
				logError(BaseMessages.getString(PKG, "System.Dialog.GetFieldsFailed.Message"));
			}
		}
	}
}
