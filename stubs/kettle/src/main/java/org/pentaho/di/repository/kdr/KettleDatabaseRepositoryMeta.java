package org.pentaho.di.repository.kdr;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.repository.RepositoryMeta;

/** Stand-in for the ETL host's database repository description: the repository's database connection. */
public class KettleDatabaseRepositoryMeta implements RepositoryMeta {
  private String name;
  private DatabaseMeta connection;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public DatabaseMeta getConnection() {
    return connection;
  }

  public void setConnection(DatabaseMeta connection) {
    this.connection = connection;
  }
}
