// Stand-in for the ETL host's Number field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's Number field description (host API, not served by any registry). */
public class ValueMetaNumber extends ValueMetaBase {

  public ValueMetaNumber() {
    this(null);
  }

  public ValueMetaNumber(String name) {
    super(name, TYPE_NUMBER);
  }
}
