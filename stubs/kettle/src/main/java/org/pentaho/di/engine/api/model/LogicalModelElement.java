// Stand-in for the host's engine API: an element of the logical model (transformation, operation),
// the source of engine events.
package org.pentaho.di.engine.api.model;

public interface LogicalModelElement extends ModelElement {
}
