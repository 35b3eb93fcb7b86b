package org.pentaho.di.repository.kdr;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.repository.AbstractRepository;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.RepositoryDirectoryInterface;
import org.pentaho.di.repository.RepositoryMeta;
import org.pentaho.di.repository.RepositoryObject;
import org.pentaho.di.repository.RepositoryObjectType;
import org.pentaho.di.repository.kdr.delegate.KettleDatabaseRepositoryConnectionDelegate;
import org.pentaho.di.trans.TransMeta;

/**
 * Stand-in for the ETL host's database repository (jobs and transformations kept in the tables of a
 * repository database). This stand-in keeps no such tables: connecting fails with a KettleException, so
 * callers fall back as they do for an unreachable repository; the file repository is the one that works.
 */
public class KettleDatabaseRepository extends AbstractRepository {
  public KettleDatabaseRepositoryConnectionDelegate connectionDelegate = new KettleDatabaseRepositoryConnectionDelegate();
  private KettleDatabaseRepositoryMeta repositoryMeta;

  public void init(RepositoryMeta repositoryMeta) {
    this.repositoryMeta = (KettleDatabaseRepositoryMeta) repositoryMeta;
  }

  public String getName() {
    return repositoryMeta == null ? null : repositoryMeta.getName();
  }

  public void connect(String username, String password) throws KettleException {
    throw new KettleException("Database repository '" + getName() + "' ("
        + (repositoryMeta == null || repositoryMeta.getConnection() == null ? "no connection"
            : repositoryMeta.getConnection().getHostname() + "/" + repositoryMeta.getConnection().getDatabaseName())
        + ") is not available: this host keeps jobs and transformations in file repositories only");
  }

  public void disconnect() {
  }

  private KettleException notConnected() {
    return new KettleException("Database repository '" + getName() + "' is not connected");
  }

  public ObjectId getRootDirectoryID() throws KettleException {
    throw notConnected();
  }

  public ObjectId getTransformationID(String name, RepositoryDirectoryInterface dir) throws KettleException {
    throw notConnected();
  }

  public ObjectId getJobId(String name, RepositoryDirectoryInterface dir) throws KettleException {
    throw notConnected();
  }

  public String[] getTransformationNames(ObjectId idDirectory, boolean includeDeleted) throws KettleException {
    throw notConnected();
  }

  public String[] getJobNames(ObjectId idDirectory, boolean includeDeleted) throws KettleException {
    throw notConnected();
  }

  public TransMeta loadTransformation(ObjectId idTransformation, String versionLabel) throws KettleException {
    throw notConnected();
  }

  public JobMeta loadJob(ObjectId idJob, String versionLabel) throws KettleException {
    throw notConnected();
  }

  public RepositoryObject getObjectInformation(ObjectId objectId, RepositoryObjectType objectType)
    throws KettleException {
    throw notConnected();
  }
}
