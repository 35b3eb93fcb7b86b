// Stand-in for the ETL host's hop between job entries: followed always, on success or on failure.
package org.pentaho.di.job;

import org.pentaho.di.job.entry.JobEntryCopy;

/** Stand-in for the ETL host's hop between job entries: followed always, on success or on failure. */
public class JobHopMeta {
  private JobEntryCopy from;
  private JobEntryCopy to;
  private boolean enabled = true;
  private boolean evaluation = true;
  private boolean unconditional;

  public JobHopMeta(JobEntryCopy from, JobEntryCopy to) {
    this.from = from;
    this.to = to;
  }

  public JobEntryCopy getFromEntry() {
    return from;
  }

  public JobEntryCopy getToEntry() {
    return to;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean getEvaluation() {
    return evaluation;
  }

  public void setEvaluation(boolean evaluation) {
    this.evaluation = evaluation;
  }

  public boolean isUnconditional() {
    return unconditional;
  }

  public void setUnconditional(boolean unconditional) {
    this.unconditional = unconditional;
  }
}
