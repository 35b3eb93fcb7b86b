// Stand-in for the ETL host's string helpers (host API, not served by any registry).
package org.pentaho.di.core.util;

/** Stand-in for the ETL host's string helpers (host API, not served by any registry). */
public class StringUtil {

  public static boolean isEmpty( String string ) {
    return string == null || string.isEmpty();
  }
}
