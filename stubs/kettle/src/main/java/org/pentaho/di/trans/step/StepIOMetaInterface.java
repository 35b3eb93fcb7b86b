// Stand-in for the ETL host's description of a step's extra input streams: the "info" streams a step reads
// besides its main input (e.g. the lookup side of a stream lookup, both sides of a merge join).
package org.pentaho.di.trans.step;

import java.util.List;

import org.pentaho.di.trans.step.errorhandling.StreamInterface;

/** Stand-in for the ETL host's description of a step's info (extra input) streams. */
public interface StepIOMetaInterface {
  List<StreamInterface> getInfoStreams();
}
