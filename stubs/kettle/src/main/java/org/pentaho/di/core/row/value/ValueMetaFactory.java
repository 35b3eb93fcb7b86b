// Stand-in for the ETL host's field description factory: one class per type id (host API).
package org.pentaho.di.core.row.value;

import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.row.ValueMetaInterface;

/** Stand-in for the ETL host's field description factory: one class per type id (host API). */
public class ValueMetaFactory {

  public static ValueMetaInterface createValueMeta(String name, int type, int length, int precision)
    throws KettlePluginException {
    ValueMetaInterface v;
    // A fixed switch picks the class here, while the host's factory looks the type id up among
    // registered value type plug-ins. Ids outside this list throw.
    switch (type) {
      case ValueMetaInterface.TYPE_NONE: v = new ValueMetaNone(name); break;
      case ValueMetaInterface.TYPE_NUMBER: v = new ValueMetaNumber(name); break;
      case ValueMetaInterface.TYPE_STRING: v = new ValueMetaString(name); break;
      case ValueMetaInterface.TYPE_DATE: v = new ValueMetaDate(name); break;
      case ValueMetaInterface.TYPE_BOOLEAN: v = new ValueMetaBoolean(name); break;
      case ValueMetaInterface.TYPE_INTEGER: v = new ValueMetaInteger(name); break;
      case ValueMetaInterface.TYPE_BIGNUMBER: v = new ValueMetaBigNumber(name); break;
      case ValueMetaInterface.TYPE_SERIALIZABLE: v = new ValueMetaSerializable(name); break;
      case ValueMetaInterface.TYPE_BINARY: v = new ValueMetaBinary(name); break;
      case ValueMetaInterface.TYPE_TIMESTAMP: v = new ValueMetaTimestamp(name); break;
      case ValueMetaInterface.TYPE_INET: v = new ValueMetaInternetAddress(name); break;
      default: throw new KettlePluginException("Unknown value type id " + type);
    }
    v.setLength(length, precision);
    return v;
  }

  public static ValueMetaInterface createValueMeta(String name, int type) throws KettlePluginException {
    return createValueMeta(name, type, -1, -1);
  }
}
