// Stand-in for the ETL host's value type plug-in type (host API, not served by any registry).
package org.pentaho.di.core.row.value;

import org.pentaho.di.core.plugins.BasePluginType;

/** Stand-in for the ETL host's value type plug-in type (host API, not served by any registry). */
public class ValueMetaPluginType extends BasePluginType {
  private static final ValueMetaPluginType INSTANCE = new ValueMetaPluginType();

  private ValueMetaPluginType() {
    super("VALUEMETA", "Value type");
  }

  public static ValueMetaPluginType getInstance() {
    return INSTANCE;
  }
}
