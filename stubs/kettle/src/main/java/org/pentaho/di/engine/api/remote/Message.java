// Stand-in for the host's engine API: marker of the objects sent over the remote-execution web
// socket (Java-serialized by MessageEncoder/MessageDecoder).
package org.pentaho.di.engine.api.remote;

import java.io.Serializable;

public interface Message extends Serializable {
}
