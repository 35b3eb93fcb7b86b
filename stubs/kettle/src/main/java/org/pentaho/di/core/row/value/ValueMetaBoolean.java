// Stand-in for the ETL host's Boolean field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's Boolean field description (host API, not served by any registry). */
public class ValueMetaBoolean extends ValueMetaBase {

  public ValueMetaBoolean() {
    this(null);
  }

  public ValueMetaBoolean(String name) {
    super(name, TYPE_BOOLEAN);
  }
}
