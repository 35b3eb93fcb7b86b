// Stand-in for the ETL host's BigNumber field description (host API, not served by any registry).
package org.pentaho.di.core.row.value;

/** Stand-in for the ETL host's BigNumber field description (host API, not served by any registry). */
public class ValueMetaBigNumber extends ValueMetaBase {

  public ValueMetaBigNumber() {
    this(null);
  }

  public ValueMetaBigNumber(String name) {
    super(name, TYPE_BIGNUMBER);
  }
}
