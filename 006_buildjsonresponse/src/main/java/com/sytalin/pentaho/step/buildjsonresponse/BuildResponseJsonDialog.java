/*
 * Edits the settings of a JSON-response step in an SWT dialog. The settings are a step name, a
 * current-timestamp field name, an output field name, and four two-column tables: header, received
 * message, processing information and return content. Each table row pairs a value text with a
 * stream field picked from a combo. open() builds the widgets, copies the stored settings in with
 * getData, fills the combos, then runs the event loop until the shell is disposed and returns the
 * step name, or null on cancel. ok() writes the names and the non-empty table rows back to the
 * meta object with setData. All four tables share one column array, so the stream-field choices
 * built by setTableFieldCombo show up in every table at once.
 */
package com.sytalin.pentaho.step.buildjsonresponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.LabelTextVar;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.core.widget.TextVar;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

/**
 * The shell, wStepname, wOK, wCancel, props, changed, stepname and transMeta used below are not
 * declared here and come from BaseStepDialog.
 */
public class BuildResponseJsonDialog extends BaseStepDialog implements StepDialogInterface
{
	/**
	 * Message keys below are resolved against the bundle found through this class's package by
	 * BaseMessages.getString.
	 */
	private static Class<?> PKG = BuildResponseJsonMeta.class;                // for i18n purposes, needed by Translator2!!   $NON-NLS-1$
  	
  	/**
  	 * The step settings that getData reads and setData writes; it is the same object passed to the
  	 * constructor.
  	 */
  	private BuildResponseJsonMeta meta;
  	
  	/**
  	 * Holds the current-timestamp field name; after variable substitution its text is added as an
  	 * extra choice in the stream-field combos.
  	 */
  	private TextVar wCurrentTimestamp;
  	private Label wlCurrentTimestamp;
	private FormData fdCurrentTimestamp, fdlCurrentTimestamp;
  	
	/**
	 * Label and variable-aware text for the output field name, stored through setOutputFieldIndex.
	 */
	private LabelTextVar ltvOutputField;
	private FormData fdOutputField;
	
	/**
	 * Header rows; like the three content tables it is built from ciFields, so column 1 is free
	 * text and column 2 a stream-field combo.
	 */
	private TableView wtHeader;
	private FormData fdHeader;
	
	private Label wlReceivedMessage;
	private FormData fdlReceivedMessage;
	private TableView wtReceivedMessage;
	private FormData fdReceivedMessage;
	
	private Label wlProcessingInformation;
	private FormData fdlProcessingInformation;
	private TableView wtProcessingInformation;
	private FormData fdProcessingInformation;
	
	private Label wlReturnContent;
	private FormData fdlReturnContent;
	private TableView wtReturnContent;
	private FormData fdReturnContent;
	  	
  	private CTabFolder wTabFolder;
    private CTabItem wHeaderTab, wContentsTab;
        
    private List<ColumnInfo> tableFieldColumns = new ArrayList<ColumnInfo>();
    
    // Inputs fields
    private Map<String, Integer> inputFields;

	/**
	 * Shared by all four tables: index 0 is the value text column, and index 1 is the stream-field
	 * combo whose choices setComboBoxes replaces.
	 */
	private ColumnInfo[] ciFields;

  	public BuildResponseJsonDialog(Shell parent, Object in, TransMeta transMeta, String sname)
  	{
  		// The cast copy kept in meta gives typed access to the step's getters and setters used
  		// throughout the dialog.
  		super(parent, (BaseStepMeta)in, transMeta, sname);
  		meta = (BuildResponseJsonMeta)in;
  		inputFields =new HashMap<String, Integer>();
  	}

  	public String open()
  	{
  		Shell parent = getParent();
  		Display display = parent.getDisplay();

  		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MIN | SWT.MAX);
  		shell.setText(BaseMessages.getString(PKG, "BuildReponseJson.Dialog.Shell.Title"));          //$NON-NLS-1$
  		
		props.setLook(shell);
		setShellImage(shell, meta);
		
		// Captured before any widget exists, so cancel() and the end of open() can restore the
		// flag after listeners have set it.
		changed = meta.hasChanged();

		ModifyListener lsMod = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				meta.setChanged();
			}
		};
		
		// The stream-field combos are refilled through this listener whenever the timestamp name
		// changes. open() also fills them once after getData, so they are filled even when no
		// timestamp name is stored.
		ModifyListener lsTableMod = new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				meta.setChanged();
				setTableFieldCombo();
			}
		};

		FormLayout formLayout = new FormLayout ();
		formLayout.marginWidth  = 5;
		formLayout.marginHeight = 5;
		shell.setLayout (formLayout);
		shell.setText(BaseMessages.getString(PKG, "BuildReponseJson.Meta.Name")); //$NON-NLS-1$

		// middle is the width percentage where labels end and inputs begin; each row's label and
		// input attach on either side of it.
		int middle = props.getMiddlePct();
		int margin = Const.MARGIN;

		wlStepname = new Label(shell, SWT.RIGHT);
		wlStepname.setText( BaseMessages.getString(PKG, "System.Label.StepName") );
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
		
		//Field currentTimestamp
		wlCurrentTimestamp = new Label(shell, SWT.RIGHT);
		wlCurrentTimestamp.setText( BaseMessages.getString(PKG, "BuildReponseJson.Dialog.CurrentTimestamp.FieldName") );
		props.setLook(wlCurrentTimestamp);
		fdlCurrentTimestamp = new FormData();
		fdlCurrentTimestamp.left = new FormAttachment(0, 0);
		// Each row attaches its top to the row above: the timestamp to the step name, then the
		// output field to the timestamp.
		fdlCurrentTimestamp.top = new FormAttachment(wStepname, 2*margin);
		fdlCurrentTimestamp.right = new FormAttachment(middle, 0);
		wlCurrentTimestamp.setLayoutData(fdlCurrentTimestamp);
		wCurrentTimestamp = new TextVar(transMeta, shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wCurrentTimestamp);
		// Any edit of the timestamp name, including the setText in getData, marks the meta changed
		// and rebuilds the combo choices.
		wCurrentTimestamp.addModifyListener(lsTableMod);
		fdCurrentTimestamp = new FormData();
		fdCurrentTimestamp.left = new FormAttachment(middle, margin);
		fdCurrentTimestamp.top = new FormAttachment(wStepname, 2*margin);
		fdCurrentTimestamp.right = new FormAttachment(100, -margin);
		wCurrentTimestamp.setLayoutData(fdCurrentTimestamp);
		
		//Field OutputField
		ltvOutputField = new LabelTextVar(transMeta, shell, 
				BaseMessages.getString(PKG, "BuildReponseJson.Dialog.OutputField.FieldName"), 
				"");  
		props.setLook(ltvOutputField);
		fdOutputField = new FormData();
		fdOutputField.left = new FormAttachment(0, 0);
		fdOutputField.top  = new FormAttachment(wCurrentTimestamp, 2*margin);
		fdOutputField.right= new FormAttachment(100, -margin);
		ltvOutputField.setLayoutData(fdOutputField);		
		
		// Placed below the output field and above the buttons by fdTabFolder further down.
		wTabFolder = new CTabFolder(shell, SWT.BORDER);           
		props.setLook(wTabFolder, Props.WIDGET_STYLE_TAB);

		// ////////////////////////
		// START OF Header TAB   ///
		// ////////////////////////
		wHeaderTab = new CTabItem(wTabFolder, SWT.NONE);
		wHeaderTab.setText(BaseMessages.getString(PKG, "BuildReponseJson.Dialog.Header.FieldName"));

		FormLayout mainLayout = new FormLayout();
		mainLayout.marginWidth  = 3;
		mainLayout.marginHeight = 3;
		
		Composite wHeaderComp = new Composite(wTabFolder, SWT.NONE);
		props.setLook(wHeaderComp);
		wHeaderComp.setLayout(mainLayout);
		
		int tableCols=2;
		// The initial row count comes from this table's stored stream array, or 1 row when none is
		// stored; the other tables reuse this variable the same way.
		int UpInsRows =(meta.getFieldStreamHeader()!=null?meta.getFieldStreamHeader().length:1);
				
		ciFields = new ColumnInfo[tableCols];                       	
        // The combo starts with one blank choice, which setTableFieldCombo replaces once the
        // previous step's fields are known.
        ciFields[0] = new ColumnInfo(BaseMessages.getString(PKG, "BuildReponseJson.Dialog.ColumnInfo.ValueField"), ColumnInfo.COLUMN_TYPE_TEXT, new String[] { "" }, false );        	 //$NON-NLS-1$
        ciFields[1] = new ColumnInfo(BaseMessages.getString(PKG, "BuildReponseJson.Dialog.ColumnInfo.StreamField"), ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { "" }, false );     //$NON-NLS-1$
        
        tableFieldColumns.add(ciFields[0]);
        
        wtHeader = new TableView(transMeta, wHeaderComp, 
                SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER, 
                ciFields, 
                UpInsRows, 
                lsMod, 
                props
        );
        
		fdHeader = new FormData();
		fdHeader.left = new FormAttachment(0, 0);
		fdHeader.top = new FormAttachment(0, 0);
		fdHeader.right = new FormAttachment(100, -margin);
		fdHeader.bottom = new FormAttachment(100, -2 * margin);
		wtHeader.setLayoutData(fdHeader);
		
		FormData fdHeaderComp = new FormData();
		fdHeaderComp.left = new FormAttachment(0, 0);
		fdHeaderComp.top = new FormAttachment(0, 0);
		fdHeaderComp.right = new FormAttachment(100, 0);
		fdHeaderComp.bottom = new FormAttachment(100, 0);
		wHeaderComp.setLayoutData(fdHeaderComp);

		wHeaderComp.layout();
		wHeaderTab.setControl(wHeaderComp);
  		
		// ////////////////////////
  		// START OF Content TAB   ///
  		// ////////////////////////
		wContentsTab = new CTabItem(wTabFolder, SWT.NONE);
		wContentsTab.setText(BaseMessages.getString(PKG, "BuildReponseJson.Dialog.Content.FieldName"));

		Composite wContentComp = new Composite(wTabFolder, SWT.NONE);
		props.setLook(wContentComp);

		FormLayout fieldsCompLayout = new FormLayout();
		fieldsCompLayout.marginWidth  = 5;
		fieldsCompLayout.marginHeight = 5;
		wContentComp.setLayout(fieldsCompLayout);
  		
  		//Received Message
        wlReceivedMessage = new Label(wContentComp, SWT.NONE);
        wlReceivedMessage.setText(BaseMessages.getString(PKG, "BuildReponseJson.Dialog.ReceivedMessage.FieldName")); //$NON-NLS-1$
        props.setLook(wlReceivedMessage);
        fdlReceivedMessage=new FormData();
        fdlReceivedMessage.left = new FormAttachment(0, 0);
        fdlReceivedMessage.top  = new FormAttachment(0, 0); //$NON-NLS-1$;
        wlReceivedMessage.setLayoutData(fdlReceivedMessage);
		
        UpInsRows =(meta.getFieldStreamReceivedMessage()!=null?meta.getFieldStreamReceivedMessage().length:1);
        		
		// Passing the same ciFields array as the header table means a later setComboValues on
		// ciFields[1] changes the stream choices here too.
		wtReceivedMessage = new TableView(transMeta, wContentComp, 
                SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER, 
                ciFields, 
                UpInsRows, 
                lsMod, 
                props
        );
        
		fdReceivedMessage = new FormData();
		fdReceivedMessage.left = new FormAttachment(0, 0);
		fdReceivedMessage.top = new FormAttachment(wlReceivedMessage, margin);
		fdReceivedMessage.right = new FormAttachment(100, -margin);
		// The bottom is tied to the label plus a fixed 150 pixels rather than to the composite, so
		// this table keeps its height when the dialog grows; the processing table below does the
		// same with 100.
		fdReceivedMessage.bottom = new FormAttachment(wlReceivedMessage, 150);
		wtReceivedMessage.setLayoutData(fdReceivedMessage);
  		
  		//Processing Information
  		wlProcessingInformation = new Label(wContentComp, SWT.NONE);
  		wlProcessingInformation.setText(BaseMessages.getString(PKG, "BuildReponseJson.Dialog.ProcessingInformation.FieldName")); //$NON-NLS-1$
        props.setLook(wlProcessingInformation);
        fdlProcessingInformation=new FormData();
        fdlProcessingInformation.left = new FormAttachment(0, 0);
        fdlProcessingInformation.top  = new FormAttachment(wtReceivedMessage, margin); //$NON-NLS-1$;
        wlProcessingInformation.setLayoutData(fdlProcessingInformation);
        
        UpInsRows =(meta.getFieldStreamProcessingInformation()!=null?meta.getFieldStreamProcessingInformation().length:1);
        
		wtProcessingInformation = new TableView(transMeta, wContentComp, 
                SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER, 
                ciFields, 
                UpInsRows, 
                lsMod, 
                props
        );
        
		fdProcessingInformation = new FormData();
		fdProcessingInformation.left = new FormAttachment(0, 0);
		fdProcessingInformation.top = new FormAttachment(wlProcessingInformation, margin);
		fdProcessingInformation.right = new FormAttachment(100, -margin);
		fdProcessingInformation.bottom = new FormAttachment(wlProcessingInformation, 100);
		wtProcessingInformation.setLayoutData(fdProcessingInformation);
  		
  		//Return Content
  		wlReturnContent = new Label(wContentComp, SWT.NONE);
  		wlReturnContent.setText(BaseMessages.getString(PKG, "BuildReponseJson.Dialog.ReturnContent.FieldName")); //$NON-NLS-1$
        props.setLook(wlReturnContent);
        fdlReturnContent=new FormData();
        fdlReturnContent.left = new FormAttachment(0, 0);
        fdlReturnContent.top  = new FormAttachment(wtProcessingInformation, margin); //$NON-NLS-1$;
        wlReturnContent.setLayoutData(fdlReturnContent);
        
        UpInsRows =(meta.getFieldStreamReturnContent()!=null?meta.getFieldStreamReturnContent().length:1);
        
		wtReturnContent = new TableView(transMeta, wContentComp, 
                SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER, 
                ciFields, 
                UpInsRows, 
                lsMod, 
                props
        );
        
		fdReturnContent = new FormData();
		fdReturnContent.left = new FormAttachment(0, 0);
		fdReturnContent.top = new FormAttachment(wlReturnContent, margin);
		fdReturnContent.right = new FormAttachment(100, 0);
		fdReturnContent.bottom = new FormAttachment(100, 0);
		// Only the return-content table reaches the composite bottom, so it takes up any extra
		// space.
		wtReturnContent.setLayoutData(fdReturnContent);
  	
		//Buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString(PKG, "System.Button.OK")); //$NON-NLS-1$
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString(PKG, "System.Button.Cancel")); //$NON-NLS-1$
		// The buttons are placed along the bottom first so that the tab folder can attach its
		// bottom edge to wOK.
		setButtonPositions(new Button[] { wOK, wCancel }, margin, null);


		//
		// Layout Contents Composite
		//
		
		FormData fdFieldsComp = new FormData();
		fdFieldsComp.left   = new FormAttachment(0, 0);
		fdFieldsComp.top    = new FormAttachment(0, 0);
		fdFieldsComp.right  = new FormAttachment(100, 0);
		fdFieldsComp.bottom = new FormAttachment(100, 0);
		wContentComp.setLayoutData(fdFieldsComp);

		wContentComp.layout();
		wContentsTab.setControl(wContentComp);
		
		//
		// Layout Tab Folder
		//
		
		FormData fdTabFolder = new FormData();
		fdTabFolder.left = new FormAttachment(0, 0);
		fdTabFolder.top = new FormAttachment(ltvOutputField, margin);
		fdTabFolder.right  = new FormAttachment(100, 0);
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

		lsDef = new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		};

		// Pressing Enter in the step-name field fires the default selection and so acts like OK.
		wStepname.addSelectionListener(lsDef);

		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				cancel();
			}
		});


		
		// Set the shell size, based upon previous time...
		wTabFolder.setSelection(0);
		
		setSize();

		// getData must run after the tables exist with their row counts; its setText on the
		// timestamp field already fires lsTableMod.
		getData();

		setTableFieldCombo();

		// getData's setText calls fire the modify listeners, which call meta.setChanged(). This
		// puts back the flag saved on entry, so merely opening the dialog does not mark the step
		// changed.
		meta.setChanged(changed);

		shell.open();
		// Blocks here, dispatching UI events, until ok() or cancel() disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Null when cancel() ran; otherwise the name taken from wStepname in ok().
		return stepname;
	}
	
	/**
	 * A null step name tells the caller of open() that the edit was abandoned. The flag saved in
	 * open() is restored and the meta's fields are not written.
	 */
	private void cancel() {
		stepname = null;
		meta.setChanged(changed);
		dispose();
	}

	/**
	 * Let the plugin commit its step information
	 */
	private void ok() {
		
		// An empty step name leaves the dialog open and writes nothing, since the shell is
		// disposed only after this check.
		if (wStepname.getText().equals("")) { //$NON-NLS-1$
			return;
		}
		
		stepname = wStepname.getText();
		
		// Here info and meta are the same object, so setData's use of both names writes everything
		// to this step.
		setData(meta);
				
		dispose();
	}

	/**
	 * Copies stored settings into the widgets. Column 0 of a TableView holds the row number, so
	 * value texts go to column 1 and stream names to column 2; a null entry leaves its cell blank.
	 */
	private void getData() {
		if (meta.getCurrentTimeStampIndex() != null) {
			wCurrentTimestamp.setText(meta.getCurrentTimeStampIndex());
		}
		
		if (meta.getOutputFieldIndex() != null) {
			ltvOutputField.setText(meta.getOutputFieldIndex());
		}
				
		// Row i is fetched for every index of the value array. This relies on the table having at
		// least that many rows, a count open() took from the stream array, and on the stream array
		// being no shorter.
		for (int i = 0; i <meta.getFieldValueHeader().length; i++) {
			TableItem item = wtHeader.table.getItem(i);
			if (meta.getFieldValueHeader()[i] != null) {
				item.setText(1, meta.getFieldValueHeader()[i]);
			}
			if (meta.getFieldStreamHeader()[i] != null) {
				item.setText(2, meta.getFieldStreamHeader()[i]);
			}
		}
		
		for (int i = 0; i <meta.getFieldValueReceivedMessage().length; i++) {
			TableItem item = wtReceivedMessage.table.getItem(i);
			if (meta.getFieldValueReceivedMessage()[i] != null) {
				item.setText(1, meta.getFieldValueReceivedMessage()[i]);
			}
			if (meta.getFieldStreamReceivedMessage()[i] != null) {
				item.setText(2, meta.getFieldStreamReceivedMessage()[i]);
			}
		}
		
		for (int i = 0; i <meta.getFieldValueProcessingInformation().length; i++) {
			TableItem item = wtProcessingInformation.table.getItem(i);
			if (meta.getFieldValueProcessingInformation()[i] != null) {
				item.setText(1, meta.getFieldValueProcessingInformation()[i]);
			}
			if (meta.getFieldStreamProcessingInformation()[i] != null) {
				item.setText(2, meta.getFieldStreamProcessingInformation()[i]);
			}
		}
		
		for (int i = 0; i <meta.getFieldValueReturnContent().length; i++) {
			TableItem item = wtReturnContent.table.getItem(i);
			if (meta.getFieldValueReturnContent()[i] != null) {
				item.setText(1, meta.getFieldValueReturnContent()[i]);
			}
			if (meta.getFieldStreamReturnContent()[i] != null) {
				item.setText(2, meta.getFieldStreamReturnContent()[i]);
			}
		}
		
		// Selecting and focusing the name lets the user overwrite the step name straight away.
		wStepname.selectAll();
		wStepname.setFocus();
	}
	
	/**
	 * Copies the widgets into the meta, keeping only non-empty rows packed together. For example,
	 * with rows 1 and 3 filled and row 2 blank, nrNonEmpty gives 2, and entries 0 and 1 take rows
	 * 1 and 3.
	 */
	private void setData(BuildResponseJsonMeta info) {
		
		meta.setCurrentTimeStampIndex(wCurrentTimestamp.getText());
		meta.setOutputFieldIndex(ltvOutputField.getText());

		int nrRows = wtHeader.nrNonEmpty();
		// The loop then writes indexes 0 to nrRows-1 of the arrays returned by the getters, so the
		// allocate call must leave both arrays at least nrRows long; the same holds for the three
		// tables below.
		info.allocateHeader(nrRows);
		
		for (int i = 0; i < nrRows; i++) {
			
			TableItem item = wtHeader.getNonEmpty(i);
			
			// Const.NVL turns a null cell into an empty string, so no stored entry is null.
			info.getFieldValueHeader()[i]  = Const.NVL(item.getText(1), ""); //$NON-NLS-1$
			info.getFieldStreamHeader()[i] = Const.NVL(item.getText(2), ""); //$NON-NLS-1$
		}
		
		nrRows = wtReceivedMessage.nrNonEmpty();
		info.allocateReceivedMessage(nrRows);

		for (int i = 0; i < nrRows; i++) {
			
			TableItem item = wtReceivedMessage.getNonEmpty(i);
			
			info.getFieldValueReceivedMessage()[i] = Const.NVL(item.getText(1), ""); //$NON-NLS-1$
			info.getFieldStreamReceivedMessage()[i] = Const.NVL(item.getText(2), ""); //$NON-NLS-1$
		}
		
		nrRows = wtProcessingInformation.nrNonEmpty();
		info.allocateProcessingInformation(nrRows);

		for (int i = 0; i < nrRows; i++) {
			
			TableItem item = wtProcessingInformation.getNonEmpty(i);
			
			info.getFieldValueProcessingInformation()[i] = Const.NVL(item.getText(1), ""); //$NON-NLS-1$
			info.getFieldStreamProcessingInformation()[i] = Const.NVL(item.getText(2), ""); //$NON-NLS-1$
		}
		
		nrRows = wtReturnContent.nrNonEmpty();
		info.allocateReturnContent(nrRows);

		for (int i = 0; i < nrRows; i++) {
			
			TableItem item = wtReturnContent.getNonEmpty(i);
			
			info.getFieldValueReturnContent()[i] = Const.NVL(item.getText(1), ""); //$NON-NLS-1$
			info.getFieldStreamReturnContent()[i] = Const.NVL(item.getText(2), ""); //$NON-NLS-1$
		}
	}
	
	private void setTableFieldCombo() {
		
		// Looks the step up by the name held in stepname, the name the dialog opened with, not by
		// unsaved text in wStepname.
		StepMeta stepMeta = transMeta.findStep(stepname);
		// A fresh map each time drops names from earlier calls. If the step is not found, the map
		// stays empty and the combos keep their previous choices.
		inputFields=new HashMap<String, Integer>();
		
		if (stepMeta!=null) {
			try {
				RowMetaInterface row = transMeta.getPrevStepFields(stepMeta);

				// Remember these fields...
				for (int i=0;i<row.size();i++) {
					// Each name maps to its position in the incoming row; a repeated name keeps
					// the later position.
					inputFields.put(row.getValueMeta(i).getName(), Integer.valueOf(i));
				}
				
				// Add the current timestamp field, with variables substituted
				if (wCurrentTimestamp!=null && wCurrentTimestamp.getText()!=null) {
					// The substituted timestamp name gets the next position after the incoming
					// fields: with three incoming fields at 0 to 2, it gets 3. If it matches an
					// incoming name, that entry's index is overwritten.
					inputFields.put(transMeta.environmentSubstitute(wCurrentTimestamp.getText()), row.size());
				}
				
				setComboBoxes();
				
			} catch(KettleException e) {
				// A failure to read the previous fields is logged and leaves the combos as they
				// were.
				logError(BaseMessages.getString(PKG, "System.Dialog.GetFieldsFailed.Message"));
			}
		}
	}
	
	/**
	 * Only the map's keys are used, so the combo lists each distinct name once and the stored
	 * indexes play no part.
	 */
	protected void setComboBoxes() {
		
		// Something was changed in the row.
		Map<String, Integer> fields = new HashMap<String, Integer>();
		
		// Add the currentMeta fields...
		fields.putAll(inputFields);
		
		Set<String> keySet = fields.keySet();
		List<String> entries = new ArrayList<String>(keySet);
	
		String[] fieldNames = entries.toArray(new String[entries.size()]);
		// Const.sortStrings orders the names so the combo shows them sorted rather than in hash
		// order.
		Const.sortStrings(fieldNames);
		// Key Fields
	
		ciFields[1].setComboValues(fieldNames);
	}
}
