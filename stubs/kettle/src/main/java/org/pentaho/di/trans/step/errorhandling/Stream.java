// Stand-in for the ETL host's info stream: the name of the step it comes from, resolved to that step in the
// transformation of the step that reads it.
package org.pentaho.di.trans.step.errorhandling;

import org.pentaho.di.trans.step.StepMeta;

/**
 * Stand-in for the ETL host's info stream: the name of the step it comes from, resolved to that
 * step in the transformation of the reading step (null while that step is not in a transformation).
 */
public class Stream implements StreamInterface {
  private final String stepname;
  private final StepMeta reader;

  public Stream(String stepname, StepMeta reader) {
    this.stepname = stepname;
    this.reader = reader;
  }

  public String getStepname() {
    return stepname;
  }

  public StepMeta getStepMeta() {
    return stepname == null || reader == null || reader.getParentTransMeta() == null ? null
      : reader.getParentTransMeta().findStep(stepname);
  }

  public String toString() {
    return stepname;
  }
}
