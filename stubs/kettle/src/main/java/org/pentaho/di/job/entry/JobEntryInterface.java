// Stand-in for the ETL host's job entry (host API, not served by any registry).
package org.pentaho.di.job.entry;

import java.util.List;

import org.pentaho.di.cluster.SlaveServer;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.job.Job;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/** Stand-in for the ETL host's job entry (host API, not served by any registry). */
public interface JobEntryInterface {
  Result execute(Result prevResult, int nr) throws KettleException;

  String getName();

  void setName(String name);

  void setPluginId(String pluginId);

  void setParentJob(Job job);

  String getXML();

  void loadXML(Node entrynode, List<DatabaseMeta> databases, List<SlaveServer> slaveServers, Repository rep,
    IMetaStore metaStore) throws KettleXMLException;

  void saveRep(Repository rep, IMetaStore metaStore, ObjectId idJob) throws KettleException;

  void loadRep(Repository rep, IMetaStore metaStore, ObjectId idJobentry, List<DatabaseMeta> databases,
    List<SlaveServer> slaveServers) throws KettleException;

  ObjectId getObjectId();

  boolean evaluates();

  boolean isUnconditional();

  boolean isStart();

  String getDialogClassName();

  Object clone();
}
