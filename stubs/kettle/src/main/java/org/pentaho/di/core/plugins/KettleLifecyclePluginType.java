// Stand-in for the ETL host's environment lifecycle listener plug-in type (host API, not served by any
// registry).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's environment lifecycle listener plug-in type (host API, not served by any registry). */
public class KettleLifecyclePluginType extends BasePluginType {
  private static final KettleLifecyclePluginType INSTANCE = new KettleLifecyclePluginType();

  private KettleLifecyclePluginType() {
    super("ENVIRONMENT LIFECYCLE LISTENERS", "Environment lifecycle listener");
  }

  public static KettleLifecyclePluginType getInstance() {
    return INSTANCE;
  }
}
