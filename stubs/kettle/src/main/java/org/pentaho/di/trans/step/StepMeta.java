// Stand-in for the ETL host's step in a transformation: name, type id (a registered @Step plug-in), number of
// copies, its settings object and error handling target.
package org.pentaho.di.trans.step;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's step in a transformation: name, type id (a registered @Step plug-in),
 * number of copies, its settings object and error handling target.
 */
public class StepMeta implements Cloneable, Comparable<StepMeta> {
  /**
   * Holds a step's name, plug-in type id, copies, description, settings object, owning
   * transformation and error target. The XML constructor reads the plain tags, finds the type in
   * the plug-in registry, instantiates its settings class and lets that read the rest of the
   * element. setStepMetaInterface points the settings back at this step, so they log under its
   * name. Equality, hash and ordering use the name, ignoring case.
   */
  public static final String XML_TAG = "step";

  private String stepid;
  private String name;
  private StepMetaInterface stepMetaInterface;
  private int copies = 1;
  private String description;
  private TransMeta parentTransMeta;
  private StepMeta errorTargetStep;

  public StepMeta(String stepid, String stepname, StepMetaInterface stepMetaInterface) {
    this.stepid = stepid;
    this.name = stepname;
    setStepMetaInterface(stepMetaInterface);
  }

  /** Reads a {@code <step>} element; the settings are read by the step type's own loadXML. */
  public StepMeta(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
    name = XMLHandler.getTagValue(stepnode, "name");
    stepid = XMLHandler.getTagValue(stepnode, "type");
    description = XMLHandler.getTagValue(stepnode, "description");
    copies = Const.toInt(XMLHandler.getTagValue(stepnode, "copies"), 1);
    PluginRegistry registry = PluginRegistry.getInstance();
    PluginInterface plugin = registry.findPluginWithId(StepPluginType.class, stepid);
    if (plugin == null) {
      throw new KettleXMLException("Step type '" + stepid + "' of step '" + name + "' is not a known plug-in", null);
    }
    try {
      setStepMetaInterface((StepMetaInterface) registry.loadClass(plugin));
    } catch (KettleException e) {
      throw new KettleXMLException("Unable to create step type '" + stepid + "'", e);
    }
    stepMetaInterface.loadXML(stepnode, databases, metaStore);
  }

  /**
   * Writes only name, type, description and copies plus the settings' own XML; the host's version
   * also writes distribution, partitioning and layout tags.
   */
  public String getXML() throws KettleException {
    StringBuilder xml = new StringBuilder("<" + XML_TAG + ">").append(Const.CR);
    xml.append(XMLHandler.addTagValue("name", name)).append(XMLHandler.addTagValue("type", stepid))
        .append(XMLHandler.addTagValue("description", description)).append(XMLHandler.addTagValue("copies", copies));
    xml.append(stepMetaInterface.getXML());
    xml.append("</" + XML_TAG + ">").append(Const.CR);
    return xml.toString();
  }

  public String getStepID() {
    return stepid;
  }

  public String getTypeId() {
    return stepid;
  }

  public void setStepID(String stepid) {
    this.stepid = stepid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public StepMetaInterface getStepMetaInterface() {
    return stepMetaInterface;
  }

  public void setStepMetaInterface(StepMetaInterface stepMetaInterface) {
    this.stepMetaInterface = stepMetaInterface;
    if (stepMetaInterface != null) {
      stepMetaInterface.setParentStepMeta(this);
    }
  }

  public int getCopies() {
    return copies;
  }

  public void setCopies(int copies) {
    this.copies = copies;
  }

  public TransMeta getParentTransMeta() {
    return parentTransMeta;
  }

  public void setParentTransMeta(TransMeta parentTransMeta) {
    this.parentTransMeta = parentTransMeta;
  }

  public StepMeta getErrorTargetStep() {
    return errorTargetStep;
  }

  public void setErrorTargetStep(StepMeta errorTargetStep) {
    this.errorTargetStep = errorTargetStep;
  }

  /** True when an enabled error hop leaves this step. */
  public boolean isDoingErrorHandling() {
    // In this stub this is true whenever an error target step is set, with no enabled flag
    // checked, unlike the host, which also requires the error hop to be enabled.
    return errorTargetStep != null;
  }

  public Object clone() {
    try {
      StepMeta s = (StepMeta) super.clone();
      if (stepMetaInterface != null) {
        s.setStepMetaInterface((StepMetaInterface) stepMetaInterface.clone());
      }
      return s;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public int compareTo(StepMeta o) {
    return name.compareToIgnoreCase(o.name);
  }

  public boolean equals(Object obj) {
    return obj instanceof StepMeta && name != null && name.equalsIgnoreCase(((StepMeta) obj).name);
  }

  public int hashCode() {
    return name == null ? 0 : name.toLowerCase().hashCode();
  }

  public String toString() {
    return name;
  }
}
