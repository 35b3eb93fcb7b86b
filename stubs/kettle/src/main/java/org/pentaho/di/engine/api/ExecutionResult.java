// Stand-in for the host's engine API: the result of one execution, metrics per operation.
package org.pentaho.di.engine.api;

import java.io.Serializable;
import java.util.Map;

import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.reporting.Metrics;

public interface ExecutionResult extends Serializable {

  Map<Operation, Metrics> getDataEventReport();
}
