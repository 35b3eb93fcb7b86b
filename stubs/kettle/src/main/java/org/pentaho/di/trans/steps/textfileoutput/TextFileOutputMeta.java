// Stand-in for the ETL host's built-in text file output settings: file name and extension (variables allowed,
// optional date/time in the name), separator, enclosure, header line, line format (UNIX, DOS or NONE),
// encoding, append, and the fields to write (all input fields when none are listed).
package org.pentaho.di.trans.steps.textfileoutput;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's built-in text file output settings: file name and extension (variables
 * allowed, optional date/time in the name), separator, enclosure, header line, line format
 * (UNIX, DOS or NONE), encoding, append, and the fields to write (all input fields when none are listed).
 */
@Step(id = "TextFileOutput", name = "Text file output", categoryDescription = "Output")
public class TextFileOutputMeta extends BaseStepMeta implements StepMetaInterface {
  private String fileName;
  private String extension;
  private String separator;
  private String enclosure;
  private boolean enclosureForced;
  private boolean headerEnabled;
  private boolean fileAppended;
  private String fileFormat;
  private String encoding;
  private boolean dateInFilename;
  private boolean timeInFilename;
  private boolean specifyingFormat;
  private String dateTimeFormat;
  private boolean addToResultFiles;
  private boolean doNotOpenNewFileInit;
  private TextFileField[] outputFields = new TextFileField[0];

  public void setDefault() {
    fileName = "file";
    extension = "txt";
    separator = ";";
    enclosure = "\"";
    headerEnabled = true;
    fileFormat = "UNIX";
    encoding = "UTF-8";
    addToResultFiles = true;
    outputFields = new TextFileField[0];
  }

  public String getFileName() {
    return fileName;
  }

  public String getSeparator() {
    return separator;
  }

  public String getEnclosure() {
    return enclosure;
  }

  public boolean isEnclosureForced() {
    return enclosureForced;
  }

  public boolean isHeaderEnabled() {
    return headerEnabled;
  }

  public boolean isFileAppended() {
    return fileAppended;
  }

  public void setFileFormat(String fileFormat) {
    this.fileFormat = fileFormat;
  }

  public String getEncoding() {
    return encoding;
  }

  public boolean isDateInFilename() {
    return dateInFilename;
  }

  public boolean isTimeInFilename() {
    return timeInFilename;
  }

  public boolean isSpecifyingFormat() {
    return specifyingFormat;
  }

  public String getDateTimeFormat() {
    return dateTimeFormat;
  }

  public boolean isAddToResultFiles() {
    return addToResultFiles;
  }

  public boolean isDoNotOpenNewFileInit() {
    return doNotOpenNewFileInit;
  }

  public void setDoNotOpenNewFileInit(boolean doNotOpenNewFileInit) {
    this.doNotOpenNewFileInit = doNotOpenNewFileInit;
  }

  public TextFileField[] getOutputFields() {
    return outputFields;
  }

  /** Line end of the file format: "\r\n" for DOS, nothing for NONE, else "\n". */
  public String getNewLine() {
    if ("DOS".equalsIgnoreCase(fileFormat)) {
      return "\r\n";
    }
    // Kettle's text file output also maps the CR format to "\r"; in this stub CR, like any other
    // format it does not know, gets "\n".
    return "NONE".equalsIgnoreCase(fileFormat) ? "" : "\n";
  }

  /** File name with variables substituted, the date/time parts and the extension. */
  public String buildFilename(VariableSpace space, Date date) {
    // Only the date/time parts and the extension are added here; Kettle's text file output can
    // also put the step copy number, the partition id and the split number into the name.
    StringBuilder name = new StringBuilder(space.environmentSubstitute(fileName));
    if (specifyingFormat && !Const.isEmpty(dateTimeFormat)) {
      name.append(new SimpleDateFormat(dateTimeFormat).format(date));
    } else {
      if (dateInFilename) {
        name.append('_').append(new SimpleDateFormat("yyyMMdd").format(date));
      }
      if (timeInFilename) {
        name.append('_').append(new SimpleDateFormat("HHmmss").format(date));
      }
    }
    String ext = space.environmentSubstitute(extension);
    if (!Const.isEmpty(ext)) {
      name.append('.').append(ext);
    }
    return name.toString();
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder();
    xml.append(XMLHandler.addTagValue("separator", separator)).append(XMLHandler.addTagValue("enclosure", enclosure))
        .append(XMLHandler.addTagValue("enclosure_forced", enclosureForced))
        .append(XMLHandler.addTagValue("header", headerEnabled)).append(XMLHandler.addTagValue("format", fileFormat))
        .append(XMLHandler.addTagValue("encoding", encoding));
    xml.append("<file>").append(Const.CR).append(XMLHandler.addTagValue("name", fileName))
        .append(XMLHandler.addTagValue("extention", extension)).append(XMLHandler.addTagValue("append", fileAppended))
        .append(XMLHandler.addTagValue("add_date", dateInFilename))
        .append(XMLHandler.addTagValue("add_time", timeInFilename))
        .append(XMLHandler.addTagValue("SpecifyFormat", specifyingFormat))
        .append(XMLHandler.addTagValue("date_time_format", dateTimeFormat))
        .append(XMLHandler.addTagValue("add_to_result_filenames", addToResultFiles))
        .append(XMLHandler.addTagValue("do_not_open_new_file_init", doNotOpenNewFileInit)).append("</file>")
        .append(Const.CR);
    xml.append("<fields>").append(Const.CR);
    for (TextFileField f : outputFields) {
      xml.append("<field>").append(XMLHandler.addTagValue("name", f.getName(), false))
          .append(XMLHandler.addTagValue("type", f.getTypeDesc(), false))
          .append(XMLHandler.addTagValue("format", f.getFormat(), false))
          .append(XMLHandler.addTagValue("nullif", f.getNullString(), false)).append("</field>").append(Const.CR);
    }
    return xml.append("</fields>").append(Const.CR).toString();
  }

  public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
    setDefault();
    // This stub reads only the tags below and getXML writes only these. Kettle's step also keeps
    // footer, compression, split-every, padding and each field's length, precision and
    // number-format settings, so those values are lost on a round trip through this stub.
    separator = XMLHandler.getTagValue(stepnode, "separator");
    enclosure = XMLHandler.getTagValue(stepnode, "enclosure");
    enclosureForced = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "enclosure_forced"));
    headerEnabled = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "header"));
    fileFormat = Const.NVL(XMLHandler.getTagValue(stepnode, "format"), "UNIX");
    encoding = Const.NVL(XMLHandler.getTagValue(stepnode, "encoding"), "UTF-8");
    Node file = XMLHandler.getSubNode(stepnode, "file");
    fileName = XMLHandler.getTagValue(file, "name");
    extension = XMLHandler.getTagValue(file, "extention");
    fileAppended = "Y".equalsIgnoreCase(XMLHandler.getTagValue(file, "append"));
    dateInFilename = "Y".equalsIgnoreCase(XMLHandler.getTagValue(file, "add_date"));
    timeInFilename = "Y".equalsIgnoreCase(XMLHandler.getTagValue(file, "add_time"));
    specifyingFormat = "Y".equalsIgnoreCase(XMLHandler.getTagValue(file, "SpecifyFormat"));
    dateTimeFormat = XMLHandler.getTagValue(file, "date_time_format");
    addToResultFiles = !"N".equalsIgnoreCase(XMLHandler.getTagValue(file, "add_to_result_filenames"));
    doNotOpenNewFileInit = "Y".equalsIgnoreCase(XMLHandler.getTagValue(file, "do_not_open_new_file_init"));
    List<Node> fields = XMLHandler.getNodes(XMLHandler.getSubNode(stepnode, "fields"), "field");
    outputFields = new TextFileField[fields.size()];
    for (int i = 0; i < outputFields.length; i++) {
      Node f = fields.get(i);
      outputFields[i] = new TextFileField(XMLHandler.getTagValue(f, "name"), XMLHandler.getTagValue(f, "type"),
          XMLHandler.getTagValue(f, "format"), XMLHandler.getTagValue(f, "nullif"));
    }
  }

  public Object clone() {
    TextFileOutputMeta m = (TextFileOutputMeta) super.clone();
    m.outputFields = new TextFileField[outputFields.length];
    for (int i = 0; i < outputFields.length; i++) {
      m.outputFields[i] = (TextFileField) outputFields[i].clone();
    }
    return m;
  }

  public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
    Trans trans) {
    return new TextFileOutput(stepMeta, stepDataInterface, cnr, tr, trans);
  }

  public StepDataInterface getStepData() {
    return new TextFileOutputData();
  }
}
