// Stand-in for the ETL host's lifecycle listener plug-in type (host API, not served by any registry).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's lifecycle listener plug-in type (host API, not served by any registry). */
public class LifecyclePluginType extends BasePluginType {
  private static final LifecyclePluginType INSTANCE = new LifecyclePluginType();

  private LifecyclePluginType() {
    super("LIFECYCLE LISTENERS", "Lifecycle listener");
  }

  public static LifecyclePluginType getInstance() {
    return INSTANCE;
  }
}
