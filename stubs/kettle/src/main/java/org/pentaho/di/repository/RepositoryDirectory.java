// Stand-in for the ETL host's repository folder (host API, not served by any registry).
package org.pentaho.di.repository;

/** Stand-in for the ETL host's repository folder (host API, not served by any registry). */
public class RepositoryDirectory implements RepositoryDirectoryInterface {
  private RepositoryDirectoryInterface parent;
  private String name;
  private ObjectId objectId;

  public RepositoryDirectory() {
    this(null, "/");
  }

  public RepositoryDirectory(RepositoryDirectoryInterface parent, String name) {
    this.parent = parent;
    this.name = name;
  }

  public ObjectId getObjectId() {
    return objectId;
  }

  public void setObjectId(ObjectId id) {
    this.objectId = id;
  }

  /** "/" for the root, else parent path + "/" + name. */
  public String getPath() {
    if (parent == null) {
      return "/";
    }
    String p = parent.getPath();
    return (p.endsWith("/") ? p : p + "/") + name;
  }

  public String toString() {
    return getPath();
  }
}
