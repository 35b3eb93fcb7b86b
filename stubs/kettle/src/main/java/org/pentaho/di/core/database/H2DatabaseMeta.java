// Stand-in for the ETL host's built-in H2 database type (host API): an embedded database (no host name: the
// database name is the H2 location, e.g. mem:name or a file path) or an H2 server (tcp).
package org.pentaho.di.core.database;

/** Stand-in for the ETL host's built-in H2 database type (host API). */
public class H2DatabaseMeta extends BaseDatabaseMeta {

  public String getDriverClass() {
    return "org.h2.Driver";
  }

  public String getURL(String hostname, String port, String databaseName) {
    if (hostname == null || hostname.isEmpty()) {
      return "jdbc:h2:" + databaseName;
    }
    return "jdbc:h2:tcp://" + hostname + (port == null || port.isEmpty() ? "" : ":" + port) + "/" + databaseName;
  }

  public int getDefaultDatabasePort() {
    return 9092;
  }

  public String[] getUsedLibraries() {
    return new String[] { "h2.jar" };
  }
}
