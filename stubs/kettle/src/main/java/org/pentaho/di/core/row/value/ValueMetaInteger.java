// Stand-in for the ETL host's Integer field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's Integer field description (host API, not served by any registry). */
public class ValueMetaInteger extends ValueMetaBase {

  public ValueMetaInteger() {
    this(null);
  }

  public ValueMetaInteger(String name) {
    super(name, TYPE_INTEGER);
  }
}
