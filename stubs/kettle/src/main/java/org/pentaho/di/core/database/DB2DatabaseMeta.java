// Stand-in for the ETL host's built-in DB2 database type (host API, not served by any registry).
package org.pentaho.di.core.database;

/** Stand-in for the ETL host's built-in DB2 database type (host API, not served by any registry). */
public class DB2DatabaseMeta extends BaseDatabaseMeta {

  public String getDriverClass() {
    return "com.ibm.db2.jcc.DB2Driver";
  }

  public String getURL(String hostname, String port, String databaseName) {
    return "jdbc:db2://" + hostname + ":" + port + "/" + databaseName;
  }

  public int getDefaultDatabasePort() {
    return 50000;
  }

  /** DB2 for LUW empties a table without logging only with IMMEDIATE. */
  public String getTruncateTableStatement(String tableName) {
    return "TRUNCATE TABLE " + tableName + " IMMEDIATE";
  }

  public String[] getUsedLibraries() {
    return new String[] { "db2jcc.jar" };
  }
}
