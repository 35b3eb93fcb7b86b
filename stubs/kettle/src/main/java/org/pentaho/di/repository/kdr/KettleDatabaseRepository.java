// Stand-in for the ETL host's database repository: jobs and transformations kept in a table of its own,
// REPO_OBJECT (object type JOB or TRANSFORMATION, directory, name, description and XML; created if missing), in
// the database of the connection it is given; an object id is the directory path and the name ("/Name" in the
// root directory "/").
package org.pentaho.di.repository.kdr;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.repository.AbstractRepository;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.RepositoryDirectory;
import org.pentaho.di.repository.RepositoryDirectoryInterface;
import org.pentaho.di.repository.RepositoryMeta;
import org.pentaho.di.repository.RepositoryObject;
import org.pentaho.di.repository.RepositoryObjectType;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.repository.kdr.delegate.KettleDatabaseRepositoryConnectionDelegate;
import org.pentaho.di.trans.TransMeta;

/**
 * Stand-in for the ETL host's database repository: jobs and transformations kept in a table of its
 * own, REPO_OBJECT (object type JOB or TRANSFORMATION, directory, name, description and XML; created if
 * missing), in the database of the connection it is given; an object id is the directory path and the
 * name ("/Name" in the root directory "/"). The repository keeps no users: the login is not checked.
 */
public class KettleDatabaseRepository extends AbstractRepository {
  public static final String TABLE = "REPO_OBJECT";

  public KettleDatabaseRepositoryConnectionDelegate connectionDelegate = new KettleDatabaseRepositoryConnectionDelegate(this);
  private KettleDatabaseRepositoryMeta repositoryMeta;
  private Database database;

  public void init(RepositoryMeta repositoryMeta) {
    this.repositoryMeta = (KettleDatabaseRepositoryMeta) repositoryMeta;
  }

  public String getName() {
    return repositoryMeta == null ? null : repositoryMeta.getName();
  }

  /** Opens the repository's database and creates its table if missing. */
  public void connect(String username, String password) throws KettleException {
    if (repositoryMeta == null || repositoryMeta.getConnection() == null
        || repositoryMeta.getConnection().getDatabaseInterface() == null) {
      throw new KettleException("Database repository '" + getName() + "' has no connection of a known type");
    }
    Database db = new Database(repositoryMeta.getConnection());
    db.connect();
    try (Statement st = db.getConnection().createStatement()) {
      st.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (OBJECT_TYPE VARCHAR(20) NOT NULL, "
          + "DIRECTORY VARCHAR(255) NOT NULL, NAME VARCHAR(255) NOT NULL, DESCRIPTION VARCHAR(2000), "
          + "XML CLOB NOT NULL, PRIMARY KEY (OBJECT_TYPE, DIRECTORY, NAME))");
    } catch (SQLException e) {
      db.disconnect();
      throw new KettleException("Unable to create the repository table " + TABLE + ": " + e.getMessage(), e);
    }
    database = db;
  }

  public void disconnect() {
    if (database != null) {
      database.disconnect();
      database = null;
    }
  }

  public ObjectId getRootDirectoryID() throws KettleException {
    return new StringObjectId("/");
  }

  /** Rows of the query, its "?" bound to the values in order. */
  private List<String[]> query(String sql, String... values) throws KettleException {
    if (database == null) {
      throw new KettleException("Database repository '" + getName() + "' is not connected");
    }
    try (PreparedStatement ps = database.getConnection().prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        ps.setString(i + 1, values[i]);
      }
      List<String[]> rows = new ArrayList<String[]>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String[] row = new String[rs.getMetaData().getColumnCount()];
          for (int i = 0; i < row.length; i++) {
            row[i] = rs.getString(i + 1);
          }
          rows.add(row);
        }
      }
      return rows;
    } catch (SQLException e) {
      throw new KettleException("Database repository '" + getName() + "': " + e.getMessage(), e);
    }
  }

  /** Directory path and name of an object id. */
  private static String[] split(ObjectId id) {
    String path = id.getId();
    int slash = path.lastIndexOf('/');
    return new String[] { slash <= 0 ? "/" : path.substring(0, slash), path.substring(slash + 1) };
  }

  /** Description and XML of the stored object; none for an id of no stored object. */
  private String[] find(ObjectId id, RepositoryObjectType type) throws KettleException {
    String[] path = split(id);
    List<String[]> rows = query("SELECT DESCRIPTION, XML FROM " + TABLE
        + " WHERE OBJECT_TYPE = ? AND DIRECTORY = ? AND NAME = ?", type.name(), path[0], path[1]);
    return rows.isEmpty() ? null : rows.get(0);
  }

  private String[] stored(ObjectId id, RepositoryObjectType type) throws KettleException {
    String[] row = id == null ? null : find(id, type);
    if (row == null) {
      throw new KettleException("Object " + id + " not found in repository '" + getName() + "'");
    }
    return row;
  }

  private ObjectId objectId(String name, RepositoryDirectoryInterface dir, RepositoryObjectType type)
    throws KettleException {
    String path = dir == null || dir.getObjectId() == null ? "/" : dir.getObjectId().getId();
    ObjectId id = new StringObjectId((path.endsWith("/") ? path : path + "/") + name);
    return find(id, type) == null ? null : id;
  }

  public ObjectId getTransformationID(String name, RepositoryDirectoryInterface dir) throws KettleException {
    return objectId(name, dir, RepositoryObjectType.TRANSFORMATION);
  }

  public ObjectId getJobId(String name, RepositoryDirectoryInterface dir) throws KettleException {
    return objectId(name, dir, RepositoryObjectType.JOB);
  }

  private String[] names(ObjectId idDirectory, RepositoryObjectType type) throws KettleException {
    List<String> names = new ArrayList<String>();
    for (String[] row : query("SELECT NAME FROM " + TABLE + " WHERE OBJECT_TYPE = ? AND DIRECTORY = ? ORDER BY NAME",
        type.name(), idDirectory == null ? "/" : idDirectory.getId())) {
      names.add(row[0]);
    }
    return names.toArray(new String[0]);
  }

  public String[] getTransformationNames(ObjectId idDirectory, boolean includeDeleted) throws KettleException {
    return names(idDirectory, RepositoryObjectType.TRANSFORMATION);
  }

  public String[] getJobNames(ObjectId idDirectory, boolean includeDeleted) throws KettleException {
    return names(idDirectory, RepositoryObjectType.JOB);
  }

  public TransMeta loadTransformation(ObjectId idTransformation, String versionLabel) throws KettleException {
    String xml = stored(idTransformation, RepositoryObjectType.TRANSFORMATION)[1];
    return new TransMeta(XMLHandler.loadXMLString(xml, TransMeta.XML_TAG), this);
  }

  public JobMeta loadJob(ObjectId idJob, String versionLabel) throws KettleException {
    String xml = stored(idJob, RepositoryObjectType.JOB)[1];
    JobMeta jobMeta = new JobMeta();
    jobMeta.setRepository(this);
    jobMeta.loadXML(XMLHandler.loadXMLString(xml, JobMeta.XML_TAG), this);
    jobMeta.setObjectId(idJob);
    return jobMeta;
  }

  public RepositoryObject getObjectInformation(ObjectId objectId, RepositoryObjectType objectType)
    throws KettleException {
    String description = stored(objectId, objectType)[0];
    String[] path = split(objectId);
    RepositoryDirectory dir = new RepositoryDirectory();
    dir.setObjectId(new StringObjectId(path[0]));
    return new RepositoryObject(objectId, path[1], dir, null, null, objectType, description, false);
  }
}
