// Stand-in for the ETL host's job description, read from .kjb XML: name, named parameters, connections,
// entries (each created from its @JobEntry type id and read by its own loadXML) and hops.
package org.pentaho.di.job;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.cluster.SlaveServer;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.parameters.DuplicateParamException;
import org.pentaho.di.core.parameters.NamedParams;
import org.pentaho.di.core.parameters.NamedParamsDefault;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.core.plugins.JobEntryPluginType;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.core.vfs.KettleVFS;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's job description, read from .kjb XML: name, named parameters,
 * connections, entries (each created from its @JobEntry type id and read by its own loadXML) and hops.
 * It is a variable space and holds the named parameters.
 */
public class JobMeta extends Variables implements NamedParams {
  public static final String XML_TAG = "job";

  private String name;
  private org.pentaho.di.repository.ObjectId objectId;
  private String filename;
  private Repository repository;
  private IMetaStore metaStore;
  private final NamedParams namedParams = new NamedParamsDefault();
  private final List<DatabaseMeta> databases = new ArrayList<DatabaseMeta>();
  private final List<SlaveServer> slaveServers = new ArrayList<SlaveServer>();
  private final List<JobEntryCopy> jobcopies = new ArrayList<JobEntryCopy>();
  private final List<JobHopMeta> jobhops = new ArrayList<JobHopMeta>();

  public JobMeta() {
  }

  /** Reads a .kjb given as a local path or a URL ("file:", "jar:"). */
  public JobMeta(String fname, Repository rep) throws KettleXMLException {
    this.filename = KettleVFS.getFilename(fname);
    this.repository = rep;
    try (InputStream in = KettleVFS.getInputStream(fname)) {
      Document doc = XMLHandler.loadXMLFile(in);
      loadXML(XMLHandler.getSubNode(doc, XML_TAG), rep);
    } catch (KettleXMLException e) {
      throw e;
    } catch (KettleException | IOException e) {
      throw new KettleXMLException("Unable to read job file " + fname, e);
    }
  }

  public void loadXML(Node jobnode, Repository rep) throws KettleXMLException {
    if (jobnode == null) {
      throw new KettleXMLException("No <" + XML_TAG + "> element found", null);
    }
    name = XMLHandler.getTagValue(jobnode, "name");
    try {
      for (Node p : XMLHandler.getNodes(XMLHandler.getSubNode(jobnode, "parameters"), "parameter")) {
        addParameterDefinition(XMLHandler.getTagValue(p, "name"), XMLHandler.getTagValue(p, "default_value"),
            XMLHandler.getTagValue(p, "description"));
      }
    } catch (DuplicateParamException e) {
      throw new KettleXMLException(e.getMessage(), e);
    }
    for (Node c : XMLHandler.getNodes(jobnode, "connection")) {
      databases.add(new DatabaseMeta(c));
    }
    PluginRegistry registry = PluginRegistry.getInstance();
    for (Node e : XMLHandler.getNodes(XMLHandler.getSubNode(jobnode, "entries"), "entry")) {
      String type = XMLHandler.getTagValue(e, "type");
      PluginInterface plugin = registry.findPluginWithId(JobEntryPluginType.class, type);
      if (plugin == null) {
        throw new KettleXMLException("Job entry type '" + type + "' is not a known plug-in", null);
      }
      try {
        JobEntryInterface entry = (JobEntryInterface) registry.loadClass(plugin);
        entry.setPluginId(type);
        entry.loadXML(e, databases, slaveServers, rep, metaStore);
        jobcopies.add(new JobEntryCopy(entry, Const.toInt(XMLHandler.getTagValue(e, "nr"), 0)));
      } catch (KettleXMLException ex) {
        throw ex;
      } catch (KettleException ex) {
        throw new KettleXMLException("Unable to create job entry of type '" + type + "'", ex);
      }
    }
    for (Node h : XMLHandler.getNodes(XMLHandler.getSubNode(jobnode, "hops"), "hop")) {
      JobEntryCopy from = findJobEntry(XMLHandler.getTagValue(h, "from"),
          Const.toInt(XMLHandler.getTagValue(h, "from_nr"), 0));
      JobEntryCopy to = findJobEntry(XMLHandler.getTagValue(h, "to"),
          Const.toInt(XMLHandler.getTagValue(h, "to_nr"), 0));
      if (from == null || to == null) {
        throw new KettleXMLException("Hop " + XMLHandler.getTagValue(h, "from") + " -> "
            + XMLHandler.getTagValue(h, "to") + " names an unknown entry", null);
      }
      JobHopMeta hop = new JobHopMeta(from, to);
      hop.setEnabled(!"N".equalsIgnoreCase(XMLHandler.getTagValue(h, "enabled")));
      hop.setEvaluation(!"N".equalsIgnoreCase(XMLHandler.getTagValue(h, "evaluation")));
      hop.setUnconditional("Y".equalsIgnoreCase(XMLHandler.getTagValue(h, "unconditional")));
      jobhops.add(hop);
    }
  }

  public org.pentaho.di.repository.ObjectId getObjectId() {
    return objectId;
  }

  public void setObjectId(org.pentaho.di.repository.ObjectId objectId) {
    this.objectId = objectId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public Repository getRepository() {
    return repository;
  }

  public void setRepository(Repository repository) {
    this.repository = repository;
  }

  public IMetaStore getMetaStore() {
    return metaStore;
  }

  public void setMetaStore(IMetaStore metaStore) {
    this.metaStore = metaStore;
  }

  public List<DatabaseMeta> getDatabases() {
    return databases;
  }

  public List<SlaveServer> getSlaveServers() {
    return slaveServers;
  }

  public List<JobEntryCopy> getJobCopies() {
    return jobcopies;
  }

  public int nrJobEntries() {
    return jobcopies.size();
  }

  public JobEntryCopy getJobEntry(int i) {
    return jobcopies.get(i);
  }

  public void addJobEntry(JobEntryCopy copy) {
    jobcopies.add(copy);
  }

  public List<JobHopMeta> getJobhops() {
    return jobhops;
  }

  public void addJobHop(JobHopMeta hop) {
    jobhops.add(hop);
  }

  public JobEntryCopy findJobEntry(String name, int nr) {
    for (JobEntryCopy c : jobcopies) {
      if (c.getName().equalsIgnoreCase(name) && c.getNr() == nr) {
        return c;
      }
    }
    return null;
  }

  public JobEntryCopy findStart() {
    for (JobEntryCopy c : jobcopies) {
      if (c.isStart()) {
        return c;
      }
    }
    return null;
  }

  /** Enabled hops leaving the entry, in file order. */
  public List<JobHopMeta> findJobHopsFrom(JobEntryCopy from) {
    List<JobHopMeta> list = new ArrayList<JobHopMeta>();
    for (JobHopMeta h : jobhops) {
      if (h.isEnabled() && h.getFromEntry() == from) {
        list.add(h);
      }
    }
    return list;
  }

  /** Sets the name and folder variables of this job into the space. */
  public void setInternalKettleVariables(VariableSpace var) {
    var.setVariable(Const.INTERNAL_VARIABLE_JOB_NAME, name == null ? "" : name);
    if (filename != null) {
      String parent = new File(filename).getParent();
      var.setVariable(Const.INTERNAL_VARIABLE_JOB_FILENAME_DIRECTORY, parent == null ? "" : parent);
    }
  }

  public void addParameterDefinition(String key, String defValue, String description)
    throws DuplicateParamException {
    namedParams.addParameterDefinition(key, defValue, description);
  }

  public void setParameterValue(String key, String value) throws UnknownParamException {
    namedParams.setParameterValue(key, value);
  }

  public String getParameterValue(String key) throws UnknownParamException {
    return namedParams.getParameterValue(key);
  }

  public String getParameterDescription(String key) throws UnknownParamException {
    return namedParams.getParameterDescription(key);
  }

  public String getParameterDefault(String key) throws UnknownParamException {
    return namedParams.getParameterDefault(key);
  }

  public String[] listParameters() {
    return namedParams.listParameters();
  }

  public void eraseParameters() {
    namedParams.eraseParameters();
  }

  public void clearParameters() {
    namedParams.clearParameters();
  }

  public void copyParametersFrom(NamedParams params) {
    namedParams.copyParametersFrom(params);
  }

  /** Sets each parameter's value, or else its default, as a variable. */
  public void activateParameters() {
    for (String key : listParameters()) {
      try {
        String value = getParameterValue(key);
        setVariable(key, value == null || value.isEmpty() ? Const.NVL(getParameterDefault(key), "") : value);
      } catch (UnknownParamException e) {
        // listed above
      }
    }
  }

  public String toString() {
    return name == null ? String.valueOf(filename) : name;
  }
}
