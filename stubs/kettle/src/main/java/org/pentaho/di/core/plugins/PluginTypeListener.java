// Stand-in for the ETL host's plug-in registration listener (host API, not served by any registry).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's plug-in registration listener (host API, not served by any registry). */
public interface PluginTypeListener {
  void pluginAdded(Object serviceObject);

  void pluginRemoved(Object serviceObject);

  void pluginChanged(Object serviceObject);
}
