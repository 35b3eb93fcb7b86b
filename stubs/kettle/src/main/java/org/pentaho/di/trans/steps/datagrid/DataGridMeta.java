// Stand-in for the ETL host's built-in data grid input: fixed rows typed in the transformation ({@code
// <fields><field><name/><type/><format/></field>} and {@code <data><line><item/>...</line>}).
package org.pentaho.di.trans.steps.datagrid;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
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
 * Stand-in for the ETL host's built-in data grid input: fixed rows typed in the transformation
 * ({@code <fields><field><name/><type/><format/></field>} and {@code <data><line><item/>...</line>}).
 */
@Step(id = "DataGrid", name = "Data grid", categoryDescription = "Input")
public class DataGridMeta extends BaseStepMeta implements StepMetaInterface {
  private String[] fieldName = new String[0];
  private String[] fieldType = new String[0];
  private String[] fieldFormat = new String[0];
  private List<List<String>> dataLines = new ArrayList<List<String>>();

  public void setDefault() {
    fieldName = new String[0];
    fieldType = new String[0];
    fieldFormat = new String[0];
    dataLines = new ArrayList<List<String>>();
  }

  public List<List<String>> getDataLines() {
    return dataLines;
  }

  public void setFields(String[] names, String[] types, String[] formats) {
    this.fieldName = names;
    this.fieldType = types;
    this.fieldFormat = formats;
  }

  public void setDataLines(List<List<String>> dataLines) {
    this.dataLines = dataLines;
  }

  /** The grid's columns, with their conversion masks. */
  public void getFields(RowMetaInterface rowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
    VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
    // Builds each column from its name, type and conversion mask alone, while the host's data grid
    // also keeps and applies length, precision, currency, decimal and grouping symbols per field.
    for (int i = 0; i < fieldName.length; i++) {
      try {
        ValueMetaInterface v = ValueMetaFactory.createValueMeta(fieldName[i], ValueMetaBase.getType(fieldType[i]));
        v.setConversionMask(fieldFormat[i]);
        v.setOrigin(name);
        rowMeta.addValueMeta(v);
      } catch (Exception e) {
        throw new KettleStepException(e);
      }
    }
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder("<fields>").append(Const.CR);
    for (int i = 0; i < fieldName.length; i++) {
      xml.append("<field>").append(XMLHandler.addTagValue("name", fieldName[i], false))
          .append(XMLHandler.addTagValue("type", fieldType[i], false))
          .append(XMLHandler.addTagValue("format", fieldFormat[i], false)).append("</field>").append(Const.CR);
    }
    xml.append("</fields>").append(Const.CR).append("<data>").append(Const.CR);
    for (List<String> line : dataLines) {
      xml.append("<line>");
      for (String item : line) {
        xml.append(XMLHandler.addTagValue("item", item, false));
      }
      xml.append("</line>").append(Const.CR);
    }
    return xml.append("</data>").append(Const.CR).toString();
  }

  public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
    List<Node> fields = XMLHandler.getNodes(XMLHandler.getSubNode(stepnode, "fields"), "field");
    fieldName = new String[fields.size()];
    fieldType = new String[fields.size()];
    fieldFormat = new String[fields.size()];
    for (int i = 0; i < fields.size(); i++) {
      fieldName[i] = XMLHandler.getTagValue(fields.get(i), "name");
      fieldType[i] = Const.NVL(XMLHandler.getTagValue(fields.get(i), "type"), "String");
      fieldFormat[i] = XMLHandler.getTagValue(fields.get(i), "format");
    }
    dataLines = new ArrayList<List<String>>();
    for (Node line : XMLHandler.getNodes(XMLHandler.getSubNode(stepnode, "data"), "line")) {
      List<String> items = new ArrayList<String>();
      for (Node item : XMLHandler.getNodes(line, "item")) {
        items.add(XMLHandler.getNodeValue(item));
      }
      dataLines.add(items);
    }
  }

  public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
    Trans trans) {
    return new DataGrid(stepMeta, stepDataInterface, cnr, tr, trans);
  }

  public StepDataInterface getStepData() {
    return new DataGridData();
  }
}
