// Stand-in for the ETL host's database plug-in type (host API, not served by any registry).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's database plug-in type (host API, not served by any registry). */
public class DatabasePluginType extends BasePluginType {
  private static final DatabasePluginType INSTANCE = new DatabasePluginType();

  private DatabasePluginType() {
    super("DATABASE", "Database");
  }

  public static DatabasePluginType getInstance() {
    return INSTANCE;
  }
}
