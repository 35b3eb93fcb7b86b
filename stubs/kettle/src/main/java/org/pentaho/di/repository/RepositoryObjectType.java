// Stand-in for the ETL host's repository object kinds (host API, not served by any registry).
package org.pentaho.di.repository;

/** Stand-in for the ETL host's repository object kinds (host API, not served by any registry). */
public enum RepositoryObjectType {
  TRANSFORMATION(".ktr"), JOB(".kjb"), DATABASE(".kdb"), SLAVE_SERVER(".ksl"), CLUSTER_SCHEMA(".kcs"),
  PARTITION_SCHEMA(".kps"), STEP(".kst"), JOB_ENTRY(".kje"), TRANS_DATA_SERVICE(".das"), PLUGIN(""), UNKNOWN("");

  private final String extension;

  RepositoryObjectType(String extension) {
    this.extension = extension;
  }

  public String getExtension() {
    return extension;
  }
}
