// Stand-in for the ETL host's compression plug-in type (host API, not served by any registry).
package org.pentaho.di.core.compress;

import org.pentaho.di.core.plugins.BasePluginType;

/** Stand-in for the ETL host's compression plug-in type (host API, not served by any registry). */
public class CompressionPluginType extends BasePluginType {
  private static final CompressionPluginType INSTANCE = new CompressionPluginType();

  private CompressionPluginType() {
    super("COMPRESSION", "Compression");
  }

  public static CompressionPluginType getInstance() {
    return INSTANCE;
  }
}
