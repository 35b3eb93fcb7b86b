// Stand-in for the ETL host's repository object id (host API, not served by any registry).
package org.pentaho.di.repository;

/** Stand-in for the ETL host's repository object id (host API, not served by any registry). */
public interface ObjectId {
  String getId();
}
