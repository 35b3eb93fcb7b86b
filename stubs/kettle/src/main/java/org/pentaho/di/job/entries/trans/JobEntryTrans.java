// Stand-in for the ETL host's built-in "transformation" job entry: runs the .ktr named by {@code <filename>}
// (variables allowed) with the job's variables; with {@code <pass_all_parameters>} the transformation's
// parameters take the job's values of the same name, and each listed {@code <parameter>} gets its value.
package org.pentaho.di.job.entries.trans;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.cluster.SlaveServer;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's built-in "transformation" job entry: runs the .ktr named by
 * {@code <filename>} (variables allowed) with the job's variables; with {@code <pass_all_parameters>}
 * the transformation's parameters take the job's values of the same name, and each listed
 * {@code <parameter>} gets its value. Fails with the transformation's error count.
 */
@JobEntry(id = "TRANS", name = "Transformation")
public class JobEntryTrans extends JobEntryBase implements Cloneable, JobEntryInterface {
  private String filename;
  private boolean passingAllParameters = true;
  private List<String[]> parameters = new ArrayList<String[]>();

  public JobEntryTrans() {
    this("");
  }

  public JobEntryTrans(String name) {
    super(name, "");
    setPluginId("TRANS");
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder(super.getXML()).append(XMLHandler.addTagValue("filename", filename));
    xml.append("<parameters>").append(XMLHandler.addTagValue("pass_all_parameters", passingAllParameters));
    for (String[] p : parameters) {
      xml.append("<parameter>").append(XMLHandler.addTagValue("name", p[0], false))
          .append(XMLHandler.addTagValue("value", p[1], false)).append("</parameter>");
    }
    return xml.append("</parameters>").append(Const.CR).toString();
  }

  public void loadXML(Node entrynode, List<DatabaseMeta> databases, List<SlaveServer> slaveServers, Repository rep,
    IMetaStore metaStore) throws KettleXMLException {
    super.loadXML(entrynode, databases, slaveServers);
    filename = XMLHandler.getTagValue(entrynode, "filename");
    Node params = XMLHandler.getSubNode(entrynode, "parameters");
    passingAllParameters = !"N".equalsIgnoreCase(XMLHandler.getTagValue(params, "pass_all_parameters"));
    parameters = new ArrayList<String[]>();
    for (Node p : XMLHandler.getNodes(params, "parameter")) {
      parameters.add(new String[] { XMLHandler.getTagValue(p, "name"), XMLHandler.getTagValue(p, "value") });
    }
  }

  public Result execute(Result result, int nr) throws KettleException {
    String realFilename = environmentSubstitute(filename);
    try {
      TransMeta transMeta = new TransMeta(realFilename);
      Trans trans = new Trans(transMeta);
      trans.copyVariablesFrom(this);
      for (String key : trans.listParameters()) {
        String value = getVariable(key);
        if (passingAllParameters && value != null) {
          trans.setParameterValue(key, value);
        }
      }
      for (String[] p : parameters) {
        trans.setParameterValue(p[0], environmentSubstitute(p[1]));
      }
      if (parentJob != null) {
        trans.setLogLevel(parentJob.getLogLevel());
      }
      trans.execute(null);
      trans.waitUntilFinished();
      Result transResult = trans.getResult();
      result.setNrErrors(transResult.getNrErrors());
      result.setNrLinesRead(result.getNrLinesRead() + transResult.getNrLinesRead());
      result.setNrLinesWritten(result.getNrLinesWritten() + transResult.getNrLinesWritten());
      result.setResult(transResult.getNrErrors() == 0);
    } catch (KettleException e) {
      logError("Unable to run transformation " + realFilename + " : " + e.getMessage(), e);
      result.setNrErrors(1);
      result.setResult(false);
    }
    return result;
  }
}
