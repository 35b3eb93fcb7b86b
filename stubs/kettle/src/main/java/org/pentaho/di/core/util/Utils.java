// Stand-in for the ETL host's small helpers (host API, not served by any registry).
package org.pentaho.di.core.util;

/** Stand-in for the ETL host's small helpers (host API, not served by any registry). */
public class Utils {

  public static boolean isEmpty(CharSequence val) {
    return val == null || val.length() == 0;
  }
}
