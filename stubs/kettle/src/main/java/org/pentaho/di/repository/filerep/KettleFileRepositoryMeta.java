// Stand-in for the ETL host's file repository description: a base folder (path or URL) of .ktr/.kjb files.
package org.pentaho.di.repository.filerep;

import org.pentaho.di.repository.RepositoryMeta;

/** Stand-in for the ETL host's file repository description: a base folder (path or URL) of .ktr/.kjb files. */
public class KettleFileRepositoryMeta implements RepositoryMeta {
  private String id = "KettleFileRepository";
  private String name;
  private String description;
  private String baseDirectory;

  public KettleFileRepositoryMeta() {
  }

  public KettleFileRepositoryMeta(String id, String name, String description, String baseDirectory) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.baseDirectory = baseDirectory;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getBaseDirectory() {
    return baseDirectory;
  }

  public void setBaseDirectory(String baseDirectory) {
    this.baseDirectory = baseDirectory;
  }
}
