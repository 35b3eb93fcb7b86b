// Stand-in for the ETL host's step settings.
package org.pentaho.di.trans.step;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's step settings. Both the older (Map of counters, 5-argument getFields,
 * 7-argument check, repository forms without a metastore) and the newer method forms are declared;
 * {@link BaseStepMeta} makes each newer form call the older one, so a step may implement either.
 */
public interface StepMetaInterface {
  void setDefault();

  StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
    Trans trans);

  StepDataInterface getStepData();

  String getXML() throws KettleException;

  void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException;

  void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters)
    throws KettleXMLException;

  void readRep(Repository rep, IMetaStore metaStore, ObjectId idStep, List<DatabaseMeta> databases)
    throws KettleException;

  void readRep(Repository rep, ObjectId idStep, List<DatabaseMeta> databases, Map<String, Counter> counters)
    throws KettleException;

  void saveRep(Repository rep, IMetaStore metaStore, ObjectId idTransformation, ObjectId idStep)
    throws KettleException;

  void saveRep(Repository rep, ObjectId idTransformation, ObjectId idStep) throws KettleException;

  void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
    VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException;

  void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
    VariableSpace space) throws KettleStepException;

  void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev,
    String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository,
    IMetaStore metaStore);

  void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev,
    String[] input, String[] output, RowMetaInterface info);

  StepMeta getParentStepMeta();

  /** The steps this one reads besides its main input (none unless the step type says so). */
  default StepIOMetaInterface getStepIOMeta() {
    return new StepIOMeta();
  }

  void setParentStepMeta(StepMeta parentStepMeta);

  Object clone();
}
