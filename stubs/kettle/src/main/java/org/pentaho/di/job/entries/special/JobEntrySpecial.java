// Stand-in for the ETL host's built-in START (and DUMMY) job entry: where a job begins; succeeds.
package org.pentaho.di.job.entries.special;

import java.util.List;

import org.pentaho.di.cluster.SlaveServer;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/** Stand-in for the ETL host's built-in START (and DUMMY) job entry: where a job begins; succeeds. */
@JobEntry(id = "SPECIAL", name = "Special entries")
public class JobEntrySpecial extends JobEntryBase implements Cloneable, JobEntryInterface {
  private boolean start;
  private boolean dummy;

  public JobEntrySpecial() {
    this(null, false, false);
  }

  public JobEntrySpecial(String name, boolean start, boolean dummy) {
    super(name, "");
    this.start = start;
    this.dummy = dummy;
    setPluginId("SPECIAL");
  }

  public boolean isStart() {
    return start;
  }

  public String getXML() {
    return super.getXML() + XMLHandler.addTagValue("start", start) + XMLHandler.addTagValue("dummy", dummy);
  }

  public void loadXML(Node entrynode, List<DatabaseMeta> databases, List<SlaveServer> slaveServers, Repository rep,
    IMetaStore metaStore) throws KettleXMLException {
    super.loadXML(entrynode, databases, slaveServers);
    start = "Y".equalsIgnoreCase(XMLHandler.getTagValue(entrynode, "start"));
    dummy = "Y".equalsIgnoreCase(XMLHandler.getTagValue(entrynode, "dummy"));
  }

  /**
   * Marks success at once and returns the same result; the host's START entry with a repeat or
   * schedule first waits for its next run, which this stub never does.
   */
  public Result execute(Result previousResult, int nr) {
    previousResult.setResult(true);
    return previousResult;
  }
}
