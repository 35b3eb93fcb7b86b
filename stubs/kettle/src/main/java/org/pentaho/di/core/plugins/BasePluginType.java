// Stand-in for the ETL host's plug-in type base: an id and a name (host API).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's plug-in type base: an id and a name (host API). */
public abstract class BasePluginType implements PluginTypeInterface {
  private final String id;
  private final String name;

  protected BasePluginType(String id, String name) {
    this.id = id;
    this.name = name;
  }
}
