// Stand-in for the ETL host's metadata store handle; passed around, not used by this project.
package org.pentaho.metastore.api;

/** Stand-in for the ETL host's metadata store handle; passed around, not used by this project. */
public interface IMetaStore {
}
