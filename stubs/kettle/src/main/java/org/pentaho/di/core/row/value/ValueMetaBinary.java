// Stand-in for the ETL host's Binary field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's Binary field description (host API, not served by any registry). */
public class ValueMetaBinary extends ValueMetaBase {

  public ValueMetaBinary() {
    this(null);
  }

  public ValueMetaBinary(String name) {
    super(name, TYPE_BINARY);
  }
}
