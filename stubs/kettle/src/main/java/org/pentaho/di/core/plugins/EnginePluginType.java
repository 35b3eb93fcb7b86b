// Stand-in for the ETL host's engine plug-in type (host API, not served by any registry).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's engine plug-in type (host API, not served by any registry). */
public class EnginePluginType extends BasePluginType {
  private static final EnginePluginType INSTANCE = new EnginePluginType();

  private EnginePluginType() {
    super("ENGINE", "Engine");
  }

  public static EnginePluginType getInstance() {
    return INSTANCE;
  }
}
