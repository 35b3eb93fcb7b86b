// Stand-in for the ETL host's step plug-in type (host API, not served by any registry).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's step plug-in type (host API, not served by any registry). */
public class StepPluginType extends BasePluginType {
  private static final StepPluginType INSTANCE = new StepPluginType();

  private StepPluginType() {
    super("STEP", "Step");
  }

  public static StepPluginType getInstance() {
    return INSTANCE;
  }
}
