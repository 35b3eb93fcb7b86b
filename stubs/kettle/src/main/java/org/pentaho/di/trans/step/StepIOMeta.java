// Stand-in for the ETL host's list of a step's info streams (steps read besides the main input).
package org.pentaho.di.trans.step;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.trans.step.errorhandling.StreamInterface;

/** Stand-in for the ETL host's list of a step's info streams (steps read besides the main input). */
public class StepIOMeta implements StepIOMetaInterface {
  private final List<StreamInterface> infoStreams = new ArrayList<StreamInterface>();

  public List<StreamInterface> getInfoStreams() {
    return infoStreams;
  }

  public void addStream(StreamInterface stream) {
    infoStreams.add(stream);
  }
}
