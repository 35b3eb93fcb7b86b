// Stand-in for the host's engine API: one data row with its column names.
package org.pentaho.di.engine.api.model;

import java.io.Serializable;
import java.util.List;

public interface Row extends Serializable {

  Object[] getObjects();

  List<String> getColumnNames();
}
