// Stand-in for the ETL host's named cluster (a stored set of cluster addresses) as the big-data steps see it.
package org.pentaho.di.core.osgi.api;

public interface NamedClusterOsgi {

  /** Kafka bootstrap servers of the cluster, host:port[,host:port...]; may hold variables. */
  String getKafkaBootstrapServers();
}
