// Stand-in for the ETL host's numeric object id (host API, not served by any registry).
package org.pentaho.di.repository;

/** Stand-in for the ETL host's numeric object id (host API, not served by any registry). */
public class LongObjectId implements ObjectId {
  private final long id;

  public LongObjectId(long id) {
    this.id = id;
  }

  public String getId() {
    return Long.toString(id);
  }

  public boolean equals(Object obj) {
    return obj instanceof ObjectId && getId().equals(((ObjectId) obj).getId());
  }

  public int hashCode() {
    return getId().hashCode();
  }

  public String toString() {
    return getId();
  }
}
