// Stand-in for the ETL host's String field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's String field description (host API, not served by any registry). */
public class ValueMetaString extends ValueMetaBase {

  public ValueMetaString() {
    this(null);
  }

  public ValueMetaString(String name) {
    super(name, TYPE_STRING);
  }
}
