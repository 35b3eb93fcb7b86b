// Stand-in for the ETL host's job entry base: name, description, type id, parent job, log channel and a
// variable space (filled from the parent job when it runs the entry).
package org.pentaho.di.job.entry;

import java.util.List;

import org.pentaho.di.cluster.SlaveServer;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LoggingVariables;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.Job;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's job entry base: name, description, type id, parent job, log channel
 * and a variable space (filled from the parent job when it runs the entry).
 */
public class JobEntryBase extends LoggingVariables implements Cloneable {
  private String name;
  private String description;
  private String pluginId;
  private ObjectId id;
  private boolean changed;
  protected Job parentJob;

  public JobEntryBase() {
    this("", "");
  }

  public JobEntryBase(String name, String description) {
    this.name = name;
    this.description = description;
    this.log = new LogChannel(this);
  }

  public String getObjectName() {
    return name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPluginId(String pluginId) {
    this.pluginId = pluginId;
  }

  public ObjectId getObjectId() {
    return id;
  }

  public boolean hasChanged() {
    return changed;
  }

  public void setChanged() {
    changed = true;
  }

  public void setChanged(boolean ch) {
    changed = ch;
  }

  /** Joins the entry to its job: its log level and variables come from the job. */
  public void setParentJob(Job parentJob) {
    this.parentJob = parentJob;
    if (parentJob != null) {
      this.log = new LogChannel(this, parentJob);
      initializeVariablesFrom(parentJob);
    }
  }

  public boolean evaluates() {
    return false;
  }

  public boolean isUnconditional() {
    return true;
  }

  public boolean isStart() {
    return false;
  }

  public String getXML() {
    return XMLHandler.addTagValue("name", name) + XMLHandler.addTagValue("description", description)
        + XMLHandler.addTagValue("type", pluginId);
  }

  public void loadXML(Node entrynode, List<DatabaseMeta> databases, List<SlaveServer> slaveServers)
    throws KettleXMLException {
    name = XMLHandler.getTagValue(entrynode, "name");
    description = XMLHandler.getTagValue(entrynode, "description");
    pluginId = Const.NVL(XMLHandler.getTagValue(entrynode, "type"), pluginId);
  }

  public void loadXML(Node entrynode, List<DatabaseMeta> databases, List<SlaveServer> slaveServers,
    Repository rep, IMetaStore metaStore) throws KettleXMLException {
    loadXML(entrynode, databases, slaveServers);
  }

  public void saveRep(Repository rep, IMetaStore metaStore, ObjectId idJob) throws KettleException {
  }

  public void loadRep(Repository rep, IMetaStore metaStore, ObjectId idJobentry, List<DatabaseMeta> databases,
    List<SlaveServer> slaveServers) throws KettleException {
  }

  public String getDialogClassName() {
    return getClass().getName() + "Dialog";
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  public String toString() {
    return name;
  }
}
