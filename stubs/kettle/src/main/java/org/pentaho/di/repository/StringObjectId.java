// Stand-in for the ETL host's text object id (host API, not served by any registry).
package org.pentaho.di.repository;

/** Stand-in for the ETL host's text object id (host API, not served by any registry). */
public class StringObjectId implements ObjectId {
  private final String id;

  public StringObjectId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public boolean equals(Object obj) {
    return obj instanceof ObjectId && String.valueOf(id).equals(((ObjectId) obj).getId());
  }

  public int hashCode() {
    return String.valueOf(id).hashCode();
  }

  public String toString() {
    return id;
  }
}
