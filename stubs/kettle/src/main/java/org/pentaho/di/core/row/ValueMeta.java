// Stand-in for the ETL host's older all-types field description (host API, not served by any registry).
package org.pentaho.di.core.row;

import org.pentaho.di.core.row.value.ValueMetaBase;

/** Stand-in for the ETL host's older all-types field description (host API, not served by any registry). */
public class ValueMeta extends ValueMetaBase {

  public ValueMeta() {
    super();
  }

  public ValueMeta(String name) {
    super(name);
  }

  public ValueMeta(String name, int type) {
    super(name, type);
  }

  public static String[] getTypes() {
    String[] types = new String[typeCodes.length - 1];
    System.arraycopy(typeCodes, 1, types, 0, types.length);
    return types;
  }
}
