// Stand-in for the ETL host's repository object information (host API, not served by any registry).
package org.pentaho.di.repository;

import java.util.Date;

/** Stand-in for the ETL host's repository object information (host API, not served by any registry). */
public class RepositoryObject {
  private ObjectId objectId;
  private String name;
  private RepositoryDirectoryInterface repositoryDirectory;
  private String modifiedUser;
  private Date modifiedDate;
  private RepositoryObjectType objectType;
  private String description;
  private boolean deleted;

  public RepositoryObject() {
  }

  public RepositoryObject(ObjectId objectId, String name, RepositoryDirectoryInterface repositoryDirectory,
    String modifiedUser, Date modifiedDate, RepositoryObjectType objectType, String description, boolean deleted) {
    this.objectId = objectId;
    this.name = name;
    this.repositoryDirectory = repositoryDirectory;
    this.modifiedUser = modifiedUser;
    this.modifiedDate = modifiedDate;
    this.objectType = objectType;
    this.description = description;
    this.deleted = deleted;
  }

  public String getDescription() {
    return description;
  }
}
