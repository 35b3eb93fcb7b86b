// Stand-in for the ETL host's info stream of a step: the step it comes from, by name and (once the
// transformation is read) as step.
package org.pentaho.di.trans.step.errorhandling;

import org.pentaho.di.trans.step.StepMeta;

/** Stand-in for the ETL host's info stream of a step: the step it comes from. */
public interface StreamInterface {
  String getStepname();

  StepMeta getStepMeta();
}
