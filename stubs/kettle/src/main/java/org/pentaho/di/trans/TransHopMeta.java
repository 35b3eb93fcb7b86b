// Stand-in for the ETL host's hop between two steps (host API, not served by any registry).
package org.pentaho.di.trans;

import org.pentaho.di.trans.step.StepMeta;

/** Stand-in for the ETL host's hop between two steps (host API, not served by any registry). */
public class TransHopMeta {
  private StepMeta fromStep;
  private StepMeta toStep;
  private boolean enabled = true;

  public TransHopMeta(StepMeta from, StepMeta to) {
    this.fromStep = from;
    this.toStep = to;
  }

  public TransHopMeta(StepMeta from, StepMeta to, boolean enabled) {
    this(from, to);
    this.enabled = enabled;
  }

  public StepMeta getFromStep() {
    return fromStep;
  }

  public StepMeta getToStep() {
    return toStep;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String toString() {
    return fromStep + " --> " + toStep;
  }
}
