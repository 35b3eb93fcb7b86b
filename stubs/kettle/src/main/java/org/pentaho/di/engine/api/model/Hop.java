// Stand-in for the host's engine API: a link between two operations, of type "NORMAL" or "ERROR".
package org.pentaho.di.engine.api.model;

import java.io.Serializable;

public interface Hop extends Serializable {

  String TYPE_NORMAL = "NORMAL";
  String TYPE_ERROR = "ERROR";

  Operation getFrom();

  Operation getTo();

  String getType();
}
