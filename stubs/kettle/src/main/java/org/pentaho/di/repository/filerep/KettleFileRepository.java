// Stand-in for the ETL host's file repository: jobs and transformations are the .kjb/.ktr files under the base
// folder (a path, a "file:" URL or a "jar:" URL); an object id is the file's path relative to the base folder,
// a folder id its relative path ("/" for the base folder itself); an object's information carries the job's or
// transformation's own description.
package org.pentaho.di.repository.filerep;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.repository.AbstractRepository;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.RepositoryDirectory;
import org.pentaho.di.repository.RepositoryDirectoryInterface;
import org.pentaho.di.repository.RepositoryMeta;
import org.pentaho.di.repository.RepositoryObject;
import org.pentaho.di.repository.RepositoryObjectType;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransMeta;

/**
 * Stand-in for the ETL host's file repository: jobs and transformations are the .kjb/.ktr files under
 * the base folder (a path, a "file:" URL or a "jar:" URL); an object id is the file's path relative to
 * the base folder, a folder id its relative path ("/" for the base folder itself); an object's
 * information carries the job's or transformation's own description.
 */
public class KettleFileRepository extends AbstractRepository {
  private KettleFileRepositoryMeta repositoryMeta;

  public void init(RepositoryMeta repositoryMeta) {
    this.repositoryMeta = (KettleFileRepositoryMeta) repositoryMeta;
  }

  public String getName() {
    return repositoryMeta == null ? null : repositoryMeta.getName();
  }

  /** A folder of files needs no connection. */
  public void connect(String username, String password) throws KettleException {
  }

  public void disconnect() {
  }

  /** Base folder as a URL-style text ending in "/". */
  private String base() {
    String b = repositoryMeta.getBaseDirectory();
    if (!b.contains(":") || b.startsWith("/")) {
      b = new File(b).toURI().toString();
    }
    return b.endsWith("/") ? b : b + "/";
  }

  /** Location of a relative object path: a local path for "file:" bases, the URL text otherwise. */
  private String location(String relative) {
    String url = base() + (relative.startsWith("/") ? relative.substring(1) : relative);
    return url.startsWith("file:") ? new File(URI.create(url)).getPath() : url;
  }

  private File folder(ObjectId idDirectory) {
    String rel = idDirectory == null ? "/" : idDirectory.getId();
    return new File(location(rel.endsWith("/") ? rel : rel + "/"));
  }

  public ObjectId getRootDirectoryID() throws KettleException {
    return new StringObjectId("/");
  }

  private ObjectId objectId(String name, RepositoryDirectoryInterface dir, String extension) {
    String path = dir == null || dir.getObjectId() == null ? "/" : dir.getObjectId().getId();
    String rel = (path.endsWith("/") ? path : path + "/") + name + extension;
    String loc = location(rel);
    if (loc.contains(":") && !loc.startsWith("/") || new File(loc).exists()) {
      return new StringObjectId(rel);
    }
    return null;
  }

  public ObjectId getTransformationID(String name, RepositoryDirectoryInterface dir) throws KettleException {
    return objectId(name, dir, ".ktr");
  }

  public ObjectId getJobId(String name, RepositoryDirectoryInterface dir) throws KettleException {
    return objectId(name, dir, ".kjb");
  }

  private String[] names(ObjectId idDirectory, String extension) {
    List<String> names = new ArrayList<String>();
    File[] files = folder(idDirectory).listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isFile() && f.getName().endsWith(extension)) {
          names.add(f.getName().substring(0, f.getName().length() - extension.length()));
        }
      }
    }
    String[] result = names.toArray(new String[0]);
    Arrays.sort(result);
    return result;
  }

  public String[] getTransformationNames(ObjectId idDirectory, boolean includeDeleted) throws KettleException {
    return names(idDirectory, ".ktr");
  }

  public String[] getJobNames(ObjectId idDirectory, boolean includeDeleted) throws KettleException {
    return names(idDirectory, ".kjb");
  }

  private ObjectId check(ObjectId id) throws KettleException {
    if (id == null) {
      throw new KettleException("Object not found in repository '" + getName() + "'");
    }
    return id;
  }

  public TransMeta loadTransformation(ObjectId idTransformation, String versionLabel) throws KettleException {
    TransMeta transMeta = new TransMeta(location(check(idTransformation).getId()));
    transMeta.setRepository(this);
    return transMeta;
  }

  public JobMeta loadJob(ObjectId idJob, String versionLabel) throws KettleException {
    return new JobMeta(location(check(idJob).getId()), this);
  }

  public RepositoryObject getObjectInformation(ObjectId objectId, RepositoryObjectType objectType)
    throws KettleException {
    String rel = check(objectId).getId();
    File file = new File(location(rel));
    String name = file.getName();
    if (name.endsWith(objectType.getExtension())) {
      name = name.substring(0, name.length() - objectType.getExtension().length());
    }
    RepositoryDirectory dir = new RepositoryDirectory();
    dir.setObjectId(new StringObjectId(rel.substring(0, rel.lastIndexOf('/') + 1)));
    String description = objectType == RepositoryObjectType.JOB ? loadJob(objectId, null).getDescription()
        : objectType == RepositoryObjectType.TRANSFORMATION ? loadTransformation(objectId, null).getDescription() : null;
    return new RepositoryObject(objectId, name, dir, null, file.exists() ? new Date(file.lastModified()) : null,
        objectType, description, false);
  }
}
