// Stand-in for the ETL host's row layout: an ordered list of field descriptions (host API).
package org.pentaho.di.core.row;

import java.io.IOException;
import java.util.List;

import org.pentaho.di.core.exception.KettleValueException;

/** Stand-in for the ETL host's row layout: an ordered list of field descriptions (host API). */
public interface RowMetaInterface extends Cloneable {
  List<ValueMetaInterface> getValueMetaList();

  int size();

  boolean exists(ValueMetaInterface meta);

  void addValueMeta(ValueMetaInterface meta);

  ValueMetaInterface getValueMeta(int index);

  ValueMetaInterface searchValueMeta(String valueName);

  int indexOfValue(String valueName);

  void removeValueMeta(int index);

  void addRowMeta(RowMetaInterface rowMeta);

  void mergeRowMeta(RowMetaInterface r);

  void clear();

  String[] getFieldNames();

  String getString(Object[] dataRow, int index) throws KettleValueException;

  String getString(Object[] row) throws KettleValueException;

  Object[] cloneRow(Object[] objects) throws KettleValueException;

  RowMetaInterface cloneToType(int targetType) throws KettleValueException;

  String getMetaXML() throws IOException;

  RowMetaInterface clone();
}
