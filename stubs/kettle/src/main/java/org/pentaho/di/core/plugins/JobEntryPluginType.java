// Stand-in for the ETL host's job entry plug-in type (host API, not served by any registry).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's job entry plug-in type (host API, not served by any registry). */
public class JobEntryPluginType extends BasePluginType {
  private static final JobEntryPluginType INSTANCE = new JobEntryPluginType();

  private JobEntryPluginType() {
    super("JOBENTRY", "Job entry");
  }
}
