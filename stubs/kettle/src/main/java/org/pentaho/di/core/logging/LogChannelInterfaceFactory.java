// Stand-in for the ETL host's log channel factory (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's log channel factory (host API, not served by any registry). */
public interface LogChannelInterfaceFactory {
  LogChannelInterface create(Object subject);
}
