// Stand-in for the ETL host's registered plug-in description (host API, not served by any registry).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's registered plug-in description (host API, not served by any registry). */
public interface PluginInterface {
  String[] getIds();

  Class<? extends PluginTypeInterface> getPluginType();

  String getClassName();

  boolean matches(String id);
}
