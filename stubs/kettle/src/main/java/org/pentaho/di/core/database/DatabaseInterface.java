// Stand-in for the ETL host's database type (dialect): driver, URL form, SQL details (host API).
package org.pentaho.di.core.database;

import org.pentaho.di.core.exception.KettleDatabaseException;

/** Stand-in for the ETL host's database type (dialect): driver, URL form, SQL details (host API). */
public interface DatabaseInterface extends Cloneable {
  String getDriverClass();

  String getURL(String hostname, String port, String databaseName) throws KettleDatabaseException;

  int getDefaultDatabasePort();

  String getTruncateTableStatement(String tableName);

  String[] getUsedLibraries();

  boolean isMySQLVariant();

  String getExtraOptionsHelpText();

  String getStartQuote();

  String getEndQuote();

  Object clone();
}
