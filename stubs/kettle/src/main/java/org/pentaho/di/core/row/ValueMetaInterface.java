// Stand-in for the ETL host's field description: name, type, storage and conversions (host API).
package org.pentaho.di.core.row;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.pentaho.di.core.exception.KettleValueException;

/** Stand-in for the ETL host's field description: name, type, storage and conversions (host API). */
public interface ValueMetaInterface extends Cloneable {
  int TYPE_NONE = 0;
  int TYPE_NUMBER = 1;
  int TYPE_STRING = 2;
  int TYPE_DATE = 3;
  int TYPE_BOOLEAN = 4;
  int TYPE_INTEGER = 5;
  int TYPE_BIGNUMBER = 6;
  int TYPE_SERIALIZABLE = 7;
  int TYPE_BINARY = 8;
  int TYPE_TIMESTAMP = 9;
  int TYPE_INET = 10;

  String[] typeCodes = new String[] { "-", "Number", "String", "Date", "Boolean", "Integer", "BigNumber",
    "Serializable", "Binary", "Timestamp", "Internet Address" };

  int STORAGE_TYPE_NORMAL = 0;
  int STORAGE_TYPE_BINARY_STRING = 1;
  int STORAGE_TYPE_INDEXED = 2;

  int TRIM_TYPE_NONE = 0;
  int TRIM_TYPE_LEFT = 1;
  int TRIM_TYPE_RIGHT = 2;
  int TRIM_TYPE_BOTH = 3;

  static String getTypeDescription(int type) {
    return type >= 0 && type < typeCodes.length ? typeCodes[type] : "-";
  }

  String getName();

  void setName(String name);

  int getType();

  void setType(int type);

  String getTypeDesc();

  int getLength();

  int getPrecision();

  void setLength(int length, int precision);

  String getOrigin();

  void setOrigin(String origin);

  void setComments(String comments);

  int getTrimType();

  void setTrimType(int trimType);

  int getStorageType();

  void setStorageType(int storageType);

  void setStorageMetadata(ValueMetaInterface storageMetadata);

  String getConversionMask();

  void setConversionMask(String conversionMask);

  String getFormatMask();

  SimpleDateFormat getDateFormat();

  boolean isString();

  boolean isNumber();

  boolean isInteger();

  boolean isBigNumber();

  boolean isNull(Object data) throws KettleValueException;

  String getString(Object object) throws KettleValueException;

  Long getInteger(Object object) throws KettleValueException;

  Double getNumber(Object object) throws KettleValueException;

  BigDecimal getBigNumber(Object object) throws KettleValueException;

  Date getDate(Object object) throws KettleValueException;

  Boolean getBoolean(Object object) throws KettleValueException;

  byte[] getBinary(Object object) throws KettleValueException;

  Object convertData(ValueMetaInterface meta2, Object data2) throws KettleValueException;

  Object convertDataFromString(String pol, ValueMetaInterface convertMeta, String nullif, String ifNull,
    int trimType) throws KettleValueException;

  Object cloneValueData(Object object) throws KettleValueException;

  int compare(Object data1, Object data2) throws KettleValueException;

  ValueMetaInterface clone();
}
