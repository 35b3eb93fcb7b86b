// Stand-in for the ETL host's database type base: the parts most dialects share (host API).
package org.pentaho.di.core.database;

/** Stand-in for the ETL host's database type base: the parts most dialects share (host API). */
public abstract class BaseDatabaseMeta implements DatabaseInterface {
  public String getTruncateTableStatement(String tableName) {
    return "TRUNCATE TABLE " + tableName;
  }

  public String[] getUsedLibraries() {
    return new String[0];
  }

  public boolean isMySQLVariant() {
    return false;
  }

  public String getExtraOptionsHelpText() {
    return null;
  }

  public String getStartQuote() {
    return "\"";
  }

  public String getEndQuote() {
    return "\"";
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
