// Stand-in for the ETL host's repository: stored jobs/transformations and the step and job-entry attributes
// that plug-ins save and read (host API, not served by any registry).
package org.pentaho.di.repository;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.trans.TransMeta;

/**
 * Stand-in for the ETL host's repository: stored jobs/transformations and the step and job-entry
 * attributes that plug-ins save and read (host API, not served by any registry).
 */
public interface Repository {
  String getName();

  void init(RepositoryMeta repositoryMeta);

  void connect(String username, String password) throws KettleException;

  void disconnect();

  ObjectId getRootDirectoryID() throws KettleException;

  ObjectId getTransformationID(String name, RepositoryDirectoryInterface repositoryDirectory) throws KettleException;

  ObjectId getJobId(String name, RepositoryDirectoryInterface repositoryDirectory) throws KettleException;

  String[] getTransformationNames(ObjectId idDirectory, boolean includeDeleted) throws KettleException;

  String[] getJobNames(ObjectId idDirectory, boolean includeDeleted) throws KettleException;

  TransMeta loadTransformation(ObjectId idTransformation, String versionLabel) throws KettleException;

  JobMeta loadJob(ObjectId idJob, String versionLabel) throws KettleException;

  RepositoryObject getObjectInformation(ObjectId objectId, RepositoryObjectType objectType) throws KettleException;

  void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, String value)
    throws KettleException;

  void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, long value) throws KettleException;

  void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, boolean value)
    throws KettleException;

  void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, int nr, String code, String value)
    throws KettleException;

  String getStepAttributeString(ObjectId idStep, String code) throws KettleException;

  String getStepAttributeString(ObjectId idStep, int nr, String code) throws KettleException;

  long getStepAttributeInteger(ObjectId idStep, String code) throws KettleException;

  boolean getStepAttributeBoolean(ObjectId idStep, String code) throws KettleException;

  int countNrStepAttributes(ObjectId idStep, String code) throws KettleException;

  void saveJobEntryAttribute(ObjectId idJob, ObjectId idJobentry, String code, String value) throws KettleException;

  String getJobEntryAttributeString(ObjectId idJobentry, String code) throws KettleException;
}
