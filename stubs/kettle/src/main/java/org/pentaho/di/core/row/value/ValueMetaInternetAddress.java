// Stand-in for the ETL host's InternetAddress field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's InternetAddress field description (host API, not served by any registry). */
public class ValueMetaInternetAddress extends ValueMetaBase {

  public ValueMetaInternetAddress() {
    this(null);
  }

  public ValueMetaInternetAddress(String name) {
    super(name, TYPE_INET);
  }

  public ValueMetaInternetAddress(String name, int length, int precision) {
    super(name, TYPE_INET, length, precision);
  }
}
