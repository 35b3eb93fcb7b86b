// Stand-in for the ETL host's built-in MariaDB database type, of the MySQL family (host API).
package org.pentaho.di.core.database;

/** Stand-in for the ETL host's built-in MariaDB database type, of the MySQL family (host API). */
public class MariaDBDatabaseMeta extends BaseDatabaseMeta {

  public String getDriverClass() {
    return "org.mariadb.jdbc.Driver";
  }

  public String getURL(String hostname, String port, String databaseName) {
    return "jdbc:mariadb://" + hostname + (port == null || port.isEmpty() ? "" : ":" + port) + "/" + databaseName;
  }

  public int getDefaultDatabasePort() {
    return 3306;
  }

  public String[] getUsedLibraries() {
    return new String[] { "mariadb-java-client.jar" };
  }

  public boolean isMySQLVariant() {
    return true;
  }

  public String getStartQuote() {
    return "`";
  }

  public String getEndQuote() {
    return "`";
  }
}
