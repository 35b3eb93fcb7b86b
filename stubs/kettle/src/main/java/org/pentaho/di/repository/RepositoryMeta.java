// Stand-in for the ETL host's repository description (host API, not served by any registry).
package org.pentaho.di.repository;

/** Stand-in for the ETL host's repository description (host API, not served by any registry). */
public interface RepositoryMeta {

  String getName();

  void setName(String name);
}
