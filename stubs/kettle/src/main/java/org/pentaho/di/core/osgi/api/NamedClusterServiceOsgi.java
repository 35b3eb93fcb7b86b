// Stand-in for the ETL host's service that finds named clusters in a metastore.
package org.pentaho.di.core.osgi.api;

import org.pentaho.metastore.api.IMetaStore;

public interface NamedClusterServiceOsgi {

  /** The cluster of that name, or null when there is none. */
  NamedClusterOsgi getNamedClusterByName( String name, IMetaStore metastore );
}
