// Stand-in for the ETL host's Timestamp field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's Timestamp field description (host API, not served by any registry). */
public class ValueMetaTimestamp extends ValueMetaBase {

  public ValueMetaTimestamp() {
    this(null);
  }

  public ValueMetaTimestamp(String name) {
    super(name, TYPE_TIMESTAMP);
  }
}
