// Stand-in for the host's engine API (not served by any registry): an execution engine plug-in.
package org.pentaho.di.engine.api;

import java.util.concurrent.ExecutorService;

import org.pentaho.di.engine.api.model.Transformation;

public interface Engine {

  ExecutionContext prepare( Transformation transformation );

  String getId();

  ExecutorService getExecutorService();

  void shutdown();
}
