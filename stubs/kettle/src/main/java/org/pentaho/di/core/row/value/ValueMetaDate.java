// Stand-in for the ETL host's Date field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's Date field description (host API, not served by any registry). */
public class ValueMetaDate extends ValueMetaBase {

  public ValueMetaDate() {
    this(null);
  }

  public ValueMetaDate(String name) {
    super(name, TYPE_DATE);
  }
}
