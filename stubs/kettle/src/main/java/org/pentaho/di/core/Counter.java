// Stand-in for the ETL host's sequence counter (host API, not served by any registry).
package org.pentaho.di.core;

/** Stand-in for the ETL host's sequence counter (host API, not served by any registry). */
public class Counter {
}
