// Stand-in for the ETL host's row layout plus values pair (host API, not served by any registry).
package org.pentaho.di.core;

/** Stand-in for the ETL host's row layout plus values pair (host API, not served by any registry). */
public class RowMetaAndData {
}
