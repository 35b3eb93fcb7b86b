// Stand-in for the ETL host's step settings base: change flag, log channel, parent step, and the newer method
// forms delegating to the older ones (which do nothing unless a step overrides them).
package org.pentaho.di.trans.step;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's step settings base: change flag, log channel, parent step, and the
 * newer method forms delegating to the older ones (which do nothing unless a step overrides them).
 */
public class BaseStepMeta implements Cloneable {
  /**
   * Keeps a change flag and the owning step for a step's settings, with a log channel whose
   * logging object takes its name from the owning step, or "Step meta" until setParentStepMeta is
   * called. Each newer-form method (loadXML with a metastore, readRep, saveRep, getFields and
   * check with repository and metastore) drops its extra arguments and calls the older form, whose
   * body is empty here, so a subclass overriding only the older form still gets called.
   */
  protected LogChannelInterface log = KettleLogStore.getLogChannelInterfaceFactory().create("Step meta");
  protected LoggingObjectInterface loggingObject = new LoggingObjectInterface() {
    public String getObjectName() {
      return parentStepMeta == null ? "Step meta" : parentStepMeta.getName();
    }

    public LogLevel getLogLevel() {
      return log.getLogLevel();
    }
  };
  private boolean changed;
  private StepMeta parentStepMeta;

  public BaseStepMeta() {
    changed = false;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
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

  public StepMeta getParentStepMeta() {
    return parentStepMeta;
  }

  public void setParentStepMeta(StepMeta parentStepMeta) {
    this.parentStepMeta = parentStepMeta;
  }

  public String getXML() throws KettleException {
    return "";
  }

  public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
    loadXML(stepnode, databases, (Map<String, Counter>) null);
  }

  public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters)
    throws KettleXMLException {
  }

  public void readRep(Repository rep, IMetaStore metaStore, ObjectId idStep, List<DatabaseMeta> databases)
    throws KettleException {
    readRep(rep, idStep, databases, (Map<String, Counter>) null);
  }

  public void readRep(Repository rep, ObjectId idStep, List<DatabaseMeta> databases, Map<String, Counter> counters)
    throws KettleException {
  }

  public void saveRep(Repository rep, IMetaStore metaStore, ObjectId idTransformation, ObjectId idStep)
    throws KettleException {
    saveRep(rep, idTransformation, idStep);
  }

  public void saveRep(Repository rep, ObjectId idTransformation, ObjectId idStep) throws KettleException {
  }

  public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
    VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
    getFields(inputRowMeta, name, info, nextStep, space);
  }

  public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
    VariableSpace space) throws KettleStepException {
  }

  public void check(List<CheckResultInterface> remarks, org.pentaho.di.trans.TransMeta transMeta,
    StepMeta stepMeta, RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info,
    VariableSpace space, Repository repository, IMetaStore metaStore) {
    check(remarks, transMeta, stepMeta, prev, input, output, info);
  }

  public void check(List<CheckResultInterface> remarks, org.pentaho.di.trans.TransMeta transMeta,
    StepMeta stepMeta, RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info) {
  }
}
