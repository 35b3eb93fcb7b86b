// Stand-in for the host's engine API: an engine event, data of type D from source S.
package org.pentaho.di.engine.api.events;

import java.io.Serializable;

import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.remote.Message;

public interface PDIEvent<S extends LogicalModelElement, D extends Serializable> extends Message {

  S getSource();

  D getData();
}
