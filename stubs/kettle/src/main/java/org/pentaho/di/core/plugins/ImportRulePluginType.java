// Stand-in for the ETL host's import rule plug-in type (host API, not served by any registry).
package org.pentaho.di.core.plugins;

/** Stand-in for the ETL host's import rule plug-in type (host API, not served by any registry). */
public class ImportRulePluginType extends BasePluginType {
  private static final ImportRulePluginType INSTANCE = new ImportRulePluginType();

  private ImportRulePluginType() {
    super("IMPORT_RULE", "Import rule");
  }

  public static ImportRulePluginType getInstance() {
    return INSTANCE;
  }
}
