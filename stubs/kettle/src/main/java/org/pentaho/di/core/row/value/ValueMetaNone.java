// Stand-in for the ETL host's None field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's None field description (host API, not served by any registry). */
public class ValueMetaNone extends ValueMetaBase {

  public ValueMetaNone() {
    this(null);
  }

  public ValueMetaNone(String name) {
    super(name, TYPE_NONE);
  }
}
