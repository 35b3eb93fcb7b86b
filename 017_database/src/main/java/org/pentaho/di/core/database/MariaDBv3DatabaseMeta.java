/*
 * Registers a MariaDB database type that inherits its connection behaviour from the parent MariaDB
 * class, overriding only the driver library list, the MySQL-variant flag and the extra-options
 * help text.
 */
package org.pentaho.di.core.database;

import org.pentaho.di.core.plugins.DatabaseMetaPlugin;

@DatabaseMetaPlugin( type = "MARIADB", typeDescription = "MariaDB" )
@SuppressWarnings( "deprecation" )
public class MariaDBv3DatabaseMeta extends MariaDBDatabaseMeta {

  public String[] getUsedLibraries() {
    return new String[] { "mariadb-java-client-3.1.0.jar" };
  }

  @Override
  public boolean isMySQLVariant() {
    // Reports this type as not a MySQL variant.
    return false;
  }

  @Override
  public String getExtraOptionsHelpText() {
    return "https://mariadb.com/kb/en/about-mariadb-connector-j/#optional-url-parameters";
  }

}
