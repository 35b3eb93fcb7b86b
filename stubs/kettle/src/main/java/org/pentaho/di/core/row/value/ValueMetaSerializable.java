// Stand-in for the ETL host's Serializable field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's Serializable field description (host API, not served by any registry). */
public class ValueMetaSerializable extends ValueMetaBase {

  public ValueMetaSerializable() {
    this(null);
  }

  public ValueMetaSerializable(String name) {
    super(name, TYPE_SERIALIZABLE);
  }
}
