// Stand-in for the ETL host's per-step run-time data (host API, not served by any registry).
package org.pentaho.di.trans.step;

/** Stand-in for the ETL host's per-step run-time data (host API, not served by any registry). */
public interface StepDataInterface {
}
