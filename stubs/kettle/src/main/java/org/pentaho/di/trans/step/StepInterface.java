// Stand-in for the ETL host's running step (host API, not served by any registry).
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;

/** Stand-in for the ETL host's running step (host API, not served by any registry). */
public interface StepInterface {
  boolean init(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface);

  boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException;

  void dispose(StepMetaInterface sdi, StepDataInterface sii);

  void stopRunning(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface) throws KettleException;

  String getStepname();

  long getErrors();

  void setErrors(long errors);

  boolean isStopped();

  void setStopped(boolean stopped);

  void setOutputDone();
}
