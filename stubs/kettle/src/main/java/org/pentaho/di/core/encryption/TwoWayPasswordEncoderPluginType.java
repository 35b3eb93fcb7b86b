// Stand-in for the ETL host's password encoder plug-in type (host API, not served by any registry).
package org.pentaho.di.core.encryption;

import org.pentaho.di.core.plugins.BasePluginType;

/** Stand-in for the ETL host's password encoder plug-in type (host API, not served by any registry). */
public class TwoWayPasswordEncoderPluginType extends BasePluginType {
  private static final TwoWayPasswordEncoderPluginType INSTANCE = new TwoWayPasswordEncoderPluginType();

  private TwoWayPasswordEncoderPluginType() {
    super("TWOWAYPASSWORDENCODERPLUGIN", "Password encoder");
  }

  public static TwoWayPasswordEncoderPluginType getInstance() {
    return INSTANCE;
  }
}
