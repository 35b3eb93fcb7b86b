// Stand-in for the ETL host's repository folder (host API, not served by any registry).
package org.pentaho.di.repository;

/** Stand-in for the ETL host's repository folder (host API, not served by any registry). */
public interface RepositoryDirectoryInterface {
  ObjectId getObjectId();

  void setObjectId(ObjectId id);

  String getPath();
}
