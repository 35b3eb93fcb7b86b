// Stand-in for the ETL host's extension point plug-in type (host API, not served by any registry).
package org.pentaho.di.core.extension;

import org.pentaho.di.core.plugins.BasePluginType;

/** Stand-in for the ETL host's extension point plug-in type (host API, not served by any registry). */
public class ExtensionPointPluginType extends BasePluginType {
  private static final ExtensionPointPluginType INSTANCE = new ExtensionPointPluginType();

  private ExtensionPointPluginType() {
    super("EXTENSION_POINT", "Extension point");
  }

  public static ExtensionPointPluginType getInstance() {
    return INSTANCE;
  }
}
