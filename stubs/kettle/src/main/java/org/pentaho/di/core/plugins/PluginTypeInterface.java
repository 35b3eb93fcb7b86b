// Stand-in for the ETL host's plug-in type (host API, not served by any registry).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's plug-in type (host API, not served by any registry). */
public interface PluginTypeInterface {
}
