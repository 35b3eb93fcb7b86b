// Stand-in for the ETL host's row layout (host API, not served by any registry).
package org.pentaho.di.core.row;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

/** Stand-in for the ETL host's row layout (host API, not served by any registry). */
public class RowMeta implements RowMetaInterface {
  public static final String XML_META_TAG = "row-meta";

  private List<ValueMetaInterface> valueMetaList = new ArrayList<ValueMetaInterface>();

  public RowMeta() {
  }

  /** Reads the layout written by {@link #getMetaXML()}. */
  public RowMeta(Node node) throws KettleException {
    for (Node v : XMLHandler.getNodes(node, "value-meta")) {
      ValueMetaInterface meta = ValueMetaFactory.createValueMeta(XMLHandler.getTagValue(v, "name"),
          ValueMetaBase.getType(XMLHandler.getTagValue(v, "type")),
          Const.toInt(XMLHandler.getTagValue(v, "length"), -1), Const.toInt(XMLHandler.getTagValue(v, "precision"), -1));
      meta.setOrigin(XMLHandler.getTagValue(v, "origin"));
      meta.setConversionMask(XMLHandler.getTagValue(v, "conversion_Mask"));
      addValueMeta(meta);
    }
  }

  public List<ValueMetaInterface> getValueMetaList() {
    return valueMetaList;
  }

  public int size() {
    return valueMetaList.size();
  }

  public boolean exists(ValueMetaInterface meta) {
    return meta != null && indexOfValue(meta.getName()) >= 0;
  }

  /**
   * A field whose name is already in the row is appended unchanged here, so two fields can share a
   * name and indexOfValue then finds only the first; the host's RowMeta instead adds a renamed
   * copy of such a field.
   */
  public void addValueMeta(ValueMetaInterface meta) {
    if (meta != null) {
      valueMetaList.add(meta);
    }
  }

  public ValueMetaInterface getValueMeta(int index) {
    return valueMetaList.get(index);
  }

  public ValueMetaInterface searchValueMeta(String valueName) {
    int i = indexOfValue(valueName);
    return i < 0 ? null : valueMetaList.get(i);
  }

  /** Index of the field by name, ignoring case; -1 when absent or for a null name. */
  public int indexOfValue(String valueName) {
    if (valueName == null) {
      return -1;
    }
    for (int i = 0; i < valueMetaList.size(); i++) {
      if (valueName.equalsIgnoreCase(valueMetaList.get(i).getName())) {
        return i;
      }
    }
    return -1;
  }

  public void removeValueMeta(int index) {
    valueMetaList.remove(index);
  }

  public void addRowMeta(RowMetaInterface rowMeta) {
    for (ValueMetaInterface v : rowMeta.getValueMetaList()) {
      addValueMeta(v);
    }
  }

  /** Adds the fields of r; a name already present gets a "_1", "_2"... suffix. */
  public void mergeRowMeta(RowMetaInterface r) {
    for (ValueMetaInterface v : r.getValueMetaList()) {
      if (exists(v)) {
        ValueMetaInterface c = v.clone();
        int nr = 1;
        while (indexOfValue(v.getName() + "_" + nr) >= 0) {
          nr++;
        }
        c.setName(v.getName() + "_" + nr);
        addValueMeta(c);
      } else {
        addValueMeta(v);
      }
    }
  }

  public void clear() {
    valueMetaList.clear();
  }

  public String[] getFieldNames() {
    String[] names = new String[valueMetaList.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = valueMetaList.get(i).getName();
    }
    return names;
  }

  public String getString(Object[] dataRow, int index) throws KettleValueException {
    return dataRow == null || index >= dataRow.length ? null : getValueMeta(index).getString(dataRow[index]);
  }

  public String getString(Object[] row) throws KettleValueException {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(getString(row, i));
    }
    return sb.append(']').toString();
  }

  public Object[] cloneRow(Object[] objects) throws KettleValueException {
    if (objects == null) {
      return null;
    }
    Object[] copy = objects.clone();
    for (int i = 0; i < size() && i < copy.length; i++) {
      copy[i] = getValueMeta(i).cloneValueData(objects[i]);
    }
    return copy;
  }

  public RowMetaInterface cloneToType(int targetType) throws KettleValueException {
    RowMeta r = new RowMeta();
    for (ValueMetaInterface v : valueMetaList) {
      try {
        ValueMetaInterface c = ValueMetaFactory.createValueMeta(v.getName(), targetType, v.getLength(),
            v.getPrecision());
        c.setOrigin(v.getOrigin());
        r.addValueMeta(c);
      } catch (KettlePluginException e) {
        throw new KettleValueException(e);
      }
    }
    return r;
  }

  public String getMetaXML() {
    StringBuilder xml = new StringBuilder("<" + XML_META_TAG + ">");
    for (ValueMetaInterface v : valueMetaList) {
      xml.append("<value-meta>").append(XMLHandler.addTagValue("type", v.getTypeDesc(), false))
          .append(XMLHandler.addTagValue("storagetype", v.getStorageType(), false))
          .append(XMLHandler.addTagValue("name", v.getName(), false))
          .append(XMLHandler.addTagValue("length", v.getLength(), false))
          .append(XMLHandler.addTagValue("precision", v.getPrecision(), false))
          .append(XMLHandler.addTagValue("origin", v.getOrigin(), false))
          .append(XMLHandler.addTagValue("conversion_Mask", v.getConversionMask(), false))
          .append("</value-meta>");
    }
    return xml.append("</" + XML_META_TAG + ">").toString();
  }

  public RowMetaInterface clone() {
    RowMeta r = new RowMeta();
    for (ValueMetaInterface v : valueMetaList) {
      r.addValueMeta(v.clone());
    }
    return r;
  }

  public String toString() {
    return valueMetaList.toString();
  }
}
