// Stand-in for the ETL host's database repository connection helper: a stored job's attributes (PARAM_KEY: the
// names of its named parameters), answered from the job itself.
package org.pentaho.di.repository.kdr.delegate;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.kdr.KettleDatabaseRepository;

/**
 * Stand-in for the ETL host's database repository connection helper: reads of a stored job's
 * attributes, answered from the job itself. PARAM_KEY, indexed from 0, gives the names of its named
 * parameters; the job has no other attributes.
 */
public class KettleDatabaseRepositoryConnectionDelegate {
  private final KettleDatabaseRepository repository;

  public KettleDatabaseRepositoryConnectionDelegate(KettleDatabaseRepository repository) {
    this.repository = repository;
  }

  private String[] attributes(ObjectId idJob, String code) throws KettleException {
    return "PARAM_KEY".equals(code) ? repository.loadJob(idJob, null).listParameters() : new String[0];
  }

  public int countNrJobAttributes(ObjectId idJob, String code) throws KettleException {
    return attributes(idJob, code).length;
  }

  public String getJobAttributeString(ObjectId idJob, int nr, String code) throws KettleException {
    String[] values = attributes(idJob, code);
    return nr >= 0 && nr < values.length ? values[nr] : null;
  }
}
