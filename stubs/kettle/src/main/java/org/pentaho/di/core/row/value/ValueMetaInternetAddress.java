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
}
