// Stand-in for the ETL host's job description, read from .kjb XML: name, description, named parameters, connections,
// entries (each created from its @JobEntry type id and read by its own loadXML) and hops; once read, the job's
// internal variables (name and folder) are set in its own space.
package org.pentaho.di.job;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.base.AbstractMeta;
import org.pentaho.di.cluster.SlaveServer;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.plugins.JobEntryPluginType;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's job description, read from .kjb XML: name, description, named
 * parameters, connections, entries (each created from its @JobEntry type id and read by its own loadXML)
 * and hops. It is a variable space and holds the named parameters; once read, the job's internal
 * variables (name and folder) are set in it.
 */
public class JobMeta extends AbstractMeta {
  public static final String XML_TAG = "job";

  private org.pentaho.di.repository.ObjectId objectId;
  private final List<SlaveServer> slaveServers = new ArrayList<SlaveServer>();
  private final List<JobEntryCopy> jobcopies = new ArrayList<JobEntryCopy>();
  private final List<JobHopMeta> jobhops = new ArrayList<JobHopMeta>();

  /** An empty job; a repository fills it with {@link #loadXML(Node, Repository)}. */
  public JobMeta() {
  }

  /** Reads a .kjb given as a local path or a URL ("file:", "jar:"). */
  public JobMeta(String fname, Repository rep) throws KettleXMLException {
    super(fname, rep);
    loadXML(readXML(fname, XML_TAG, "job"), rep);
  }

  public void loadXML(Node jobnode, Repository rep) throws KettleXMLException {
    if (jobnode == null) {
      throw new KettleXMLException("No <" + XML_TAG + "> element found", null);
    }
    name = XMLHandler.getTagValue(jobnode, "name");
    description = XMLHandler.getTagValue(jobnode, "description");
    loadParameters(jobnode);
    loadConnections(jobnode);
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
    setInternalKettleVariables(this);
  }

  public org.pentaho.di.repository.ObjectId getObjectId() {
    return objectId;
  }

  public void setObjectId(org.pentaho.di.repository.ObjectId objectId) {
    this.objectId = objectId;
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
    setInternalKettleVariables(var, Const.INTERNAL_VARIABLE_JOB_NAME, Const.INTERNAL_VARIABLE_JOB_FILENAME_DIRECTORY);
  }
}
