// Stand-in for the host's engine API: the logical model of one step of a transformation.
package org.pentaho.di.engine.api.model;

import java.util.Collection;

public interface Operation extends LogicalModelElement {

  Collection<Hop> getHopsIn();

  Collection<Hop> getHopsOut();
}
