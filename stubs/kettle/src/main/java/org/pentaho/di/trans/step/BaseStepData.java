// Stand-in for the ETL host's per-step run-time data base (host API, not served by any registry).
package org.pentaho.di.trans.step;

/** Stand-in for the ETL host's per-step run-time data base (host API, not served by any registry). */
public class BaseStepData implements StepDataInterface {

  public BaseStepData() {
  }
}
