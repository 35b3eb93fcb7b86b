package org.pentaho.di.repository.kdr.delegate;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.repository.ObjectId;

/**
 * Stand-in for the ETL host's database repository connection helper: reads of stored job attributes.
 * The database repository stand-in never connects, so every read fails.
 */
public class KettleDatabaseRepositoryConnectionDelegate {
  public int countNrJobAttributes(ObjectId idJob, String code) throws KettleException {
    throw new KettleException("Database repository is not connected");
  }

  public String getJobAttributeString(ObjectId idJob, int nr, String code) throws KettleException {
    throw new KettleException("Database repository is not connected");
  }
}
