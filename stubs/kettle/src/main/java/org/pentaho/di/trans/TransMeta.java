// Stand-in for the ETL host's transformation description, read from and written to .ktr XML: name, description,
// named parameters, connections, steps (settings through each step type's loadXML/getXML), hops and error hops.
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pentaho.di.base.AbstractMeta;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleMissingPluginsException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's transformation description, read from and written to .ktr XML:
 * name, description, named parameters, connections, steps (settings through each step type's
 * loadXML/getXML), hops and error hops. It is a variable space and holds the named parameters.
 */
public class TransMeta extends AbstractMeta implements Cloneable {
  public static final String XML_TAG = "transformation";

  private final List<StepMeta> steps = new ArrayList<StepMeta>();
  private final List<TransHopMeta> hops = new ArrayList<TransHopMeta>();
  private LogLevel logLevel = LogLevel.BASIC;
  private boolean usingUniqueConnections;
  private org.pentaho.di.core.osgi.api.NamedClusterServiceOsgi namedClusterServiceOsgi = (name, store) -> null;

  public TransMeta() {
  }

  /** Reads a .ktr given as a local path or a URL ("file:", "jar:"). */
  public TransMeta(String fname) throws KettleXMLException {
    this(fname, (Repository) null);
  }

  public TransMeta(String fname, Repository rep) throws KettleXMLException {
    super(fname, rep);
    loadXML(readXML(fname, XML_TAG, "transformation"), rep);
  }

  /** Reads a {@code <transformation>} element. */
  public TransMeta(Node transnode, Repository rep) throws KettleXMLException, KettleMissingPluginsException {
    this.repository = rep;
    loadXML(transnode, rep);
  }

  private void loadXML(Node transnode, Repository rep) throws KettleXMLException {
    if (transnode == null) {
      throw new KettleXMLException("No <" + XML_TAG + "> element found", null);
    }
    Node info = XMLHandler.getSubNode(transnode, "info");
    name = XMLHandler.getTagValue(info, "name");
    description = XMLHandler.getTagValue(info, "description");
    loadParameters(info);
    loadConnections(transnode);
    for (Node s : XMLHandler.getNodes(transnode, StepMeta.XML_TAG)) {
      StepMeta stepMeta = new StepMeta(s, databases, metaStore);
      stepMeta.setParentTransMeta(this);
      steps.add(stepMeta);
    }
    for (Node h : XMLHandler.getNodes(XMLHandler.getSubNode(transnode, "order"), "hop")) {
      StepMeta from = findStep(XMLHandler.getTagValue(h, "from"));
      StepMeta to = findStep(XMLHandler.getTagValue(h, "to"));
      if (from == null || to == null) {
        throw new KettleXMLException("Hop " + XMLHandler.getTagValue(h, "from") + " -> "
            + XMLHandler.getTagValue(h, "to") + " names an unknown step", null);
      }
      hops.add(new TransHopMeta(from, to, !"N".equalsIgnoreCase(XMLHandler.getTagValue(h, "enabled"))));
    }
    for (Node e : XMLHandler.getNodes(XMLHandler.getSubNode(transnode, "step_error_handling"), "error")) {
      StepMeta source = findStep(XMLHandler.getTagValue(e, "source_step"));
      StepMeta target = findStep(XMLHandler.getTagValue(e, "target_step"));
      if (source != null && target != null && "Y".equalsIgnoreCase(XMLHandler.getTagValue(e, "is_enabled"))) {
        source.setErrorTargetStep(target);
      }
    }
  }

  public String getXML() throws KettleException {
    StringBuilder xml = new StringBuilder("<" + XML_TAG + ">").append(Const.CR).append("<info>").append(Const.CR);
    xml.append(XMLHandler.addTagValue("name", name)).append("<parameters>").append(Const.CR);
    for (String key : listParameters()) {
      xml.append("<parameter>").append(XMLHandler.addTagValue("name", key, false))
          .append(XMLHandler.addTagValue("default_value", getParameterDefault(key), false))
          .append(XMLHandler.addTagValue("description", getParameterDescription(key), false))
          .append("</parameter>").append(Const.CR);
    }
    xml.append("</parameters>").append(Const.CR).append("</info>").append(Const.CR);
    for (DatabaseMeta d : databases) {
      xml.append(d.getXML());
    }
    xml.append("<order>").append(Const.CR);
    for (TransHopMeta h : hops) {
      xml.append("<hop>").append(XMLHandler.addTagValue("from", h.getFromStep().getName(), false))
          .append(XMLHandler.addTagValue("to", h.getToStep().getName(), false))
          .append(XMLHandler.addTagValue("enabled", h.isEnabled(), false)).append("</hop>").append(Const.CR);
    }
    xml.append("</order>").append(Const.CR);
    for (StepMeta s : steps) {
      xml.append(s.getXML());
    }
    xml.append("<step_error_handling>").append(Const.CR);
    for (StepMeta s : steps) {
      if (s.isDoingErrorHandling()) {
        xml.append("<error>").append(XMLHandler.addTagValue("source_step", s.getName(), false))
            .append(XMLHandler.addTagValue("target_step", s.getErrorTargetStep().getName(), false))
            .append(XMLHandler.addTagValue("is_enabled", true, false)).append("</error>").append(Const.CR);
      }
    }
    xml.append("</step_error_handling>").append(Const.CR).append("</" + XML_TAG + ">").append(Const.CR);
    return xml.toString();
  }

  /** Sets the name and folder variables of this transformation into the space. */
  public void setInternalKettleVariables(VariableSpace var) {
    setInternalKettleVariables(var, Const.INTERNAL_VARIABLE_TRANSFORMATION_NAME,
        Const.INTERNAL_VARIABLE_TRANSFORMATION_FILENAME_DIRECTORY);
  }

  public List<StepMeta> getSteps() {
    return steps;
  }

  public void addStep(StepMeta stepMeta) {
    stepMeta.setParentTransMeta(this);
    steps.add(stepMeta);
  }

  public StepMeta findStep(String name) {
    for (StepMeta s : steps) {
      if (s.getName().equalsIgnoreCase(name)) {
        return s;
      }
    }
    return null;
  }

  public void addTransHop(TransHopMeta hop) {
    hops.add(hop);
  }

  public int nrTransHops() {
    return hops.size();
  }

  public TransHopMeta getTransHop(int i) {
    return hops.get(i);
  }

  public List<TransHopMeta> getTransHops() {
    return hops;
  }

  /** Steps with an enabled hop into this step. */
  public List<StepMeta> findPreviousSteps(StepMeta stepMeta) {
    List<StepMeta> prev = new ArrayList<StepMeta>();
    for (TransHopMeta h : hops) {
      if (h.isEnabled() && h.getToStep().equals(stepMeta)) {
        prev.add(h.getFromStep());
      }
    }
    return prev;
  }

  /** Fields that reach the step: those of its first previous step that is not one of its info steps. */
  public RowMetaInterface getPrevStepFields(StepMeta stepMeta) throws KettleStepException {
    List<StepMeta> prev = findPreviousSteps(stepMeta);
    prev.removeAll(findInfoSteps(stepMeta));
    return prev.isEmpty() ? new RowMeta() : getStepFields(prev.get(0), stepMeta);
  }

  /** The steps whose rows the step reads besides its main input (its info streams). */
  private List<StepMeta> findInfoSteps(StepMeta stepMeta) {
    List<StepMeta> info = new ArrayList<StepMeta>();
    for (StreamInterface stream : stepMeta.getStepMetaInterface().getStepIOMeta().getInfoStreams()) {
      info.add(stream.getStepMeta());
    }
    return info;
  }

  public RowMetaInterface getPrevStepFields(String stepname) throws KettleStepException {
    StepMeta s = findStep(stepname);
    return s == null ? new RowMeta() : getPrevStepFields(s);
  }

  /** Fields that leave the step: its input fields changed by the step type's getFields. */
  public RowMetaInterface getStepFields(StepMeta stepMeta) throws KettleStepException {
    return getStepFields(stepMeta, null);
  }

  /**
   * Fields that leave the step towards targetStep (a step type may send different rows to different
   * steps), given the fields of its info steps.
   */
  public RowMetaInterface getStepFields(StepMeta stepMeta, StepMeta targetStep) throws KettleStepException {
    RowMetaInterface row = getPrevStepFields(stepMeta).clone();
    List<StepMeta> infoSteps = findInfoSteps(stepMeta);
    RowMetaInterface[] info = infoSteps.isEmpty() ? null : new RowMetaInterface[infoSteps.size()];
    for (int i = 0; i < infoSteps.size(); i++) {
      info[i] = infoSteps.get(i) == null ? null : getStepFields(infoSteps.get(i), stepMeta);
    }
    stepMeta.getStepMetaInterface().getFields(row, stepMeta.getName(), info, targetStep, this, repository,
        metaStore);
    return row;
  }

  /** Names of the variables the steps' settings use (${name} or %%name%%), each once. */
  public List<String> getUsedVariables() {
    List<String> names = new ArrayList<String>();
    try {
      Matcher m = Pattern.compile("\\$\\{([^}]+)\\}|%%([^%]+)%%").matcher(getXML());
      while (m.find()) {
        String name = m.group(1) != null ? m.group(1) : m.group(2);
        if (!names.contains(name)) {
          names.add(name);
        }
      }
    } catch (KettleException e) {
      throw new IllegalStateException(e);
    }
    return names;
  }

  public RowMetaInterface getStepFields(String stepname) throws KettleStepException {
    StepMeta s = findStep(stepname);
    return s == null ? new RowMeta() : getStepFields(s);
  }

  public boolean isUsingUniqueConnections() {
    return usingUniqueConnections;
  }

  /** The metastore that travels with the transformation (here: the one set on it). */
  public IMetaStore getEmbeddedMetaStore() {
    return metaStore;
  }

  /** The host's named-cluster service, handed in by the host; by default it knows no cluster. */
  public org.pentaho.di.core.osgi.api.NamedClusterServiceOsgi getNamedClusterServiceOsgi() {
    return namedClusterServiceOsgi;
  }

  public LogLevel getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }
}
