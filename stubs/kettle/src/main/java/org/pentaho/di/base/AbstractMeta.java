// Stand-in helper for the ETL host's job and transformation descriptions: name, description, file, repository,
// metastore and connections, the reading of the file's XML and of the named parameters it defines.
package org.pentaho.di.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.parameters.DuplicateParamException;
import org.pentaho.di.core.parameters.NamedParamsVariables;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.vfs.KettleVFS;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Stand-in helper for the ETL host's job and transformation descriptions: name, description, file,
 * repository, metastore and connections, the reading of the file's XML and of the named parameters it defines.
 */
public abstract class AbstractMeta extends NamedParamsVariables {
  protected String name;
  protected String description;
  protected String filename;
  protected Repository repository;
  protected IMetaStore metaStore;
  protected final List<DatabaseMeta> databases = new ArrayList<DatabaseMeta>();

  protected AbstractMeta() {
  }

  /** A description of the file given as a local path or a URL ("file:", "jar:"). */
  protected AbstractMeta(String fname, Repository rep) {
    this.filename = KettleVFS.getFilename(fname);
    this.repository = rep;
  }

  /** The element with the tag in the file; "what" names the kind of file in the error. */
  protected static Node readXML(String fname, String tag, String what) throws KettleXMLException {
    try (InputStream in = KettleVFS.getInputStream(fname)) {
      return XMLHandler.getSubNode(XMLHandler.loadXMLFile(in), tag);
    } catch (KettleXMLException e) {
      throw e;
    } catch (KettleException | IOException e) {
      throw new KettleXMLException("Unable to read " + what + " file " + fname, e);
    }
  }

  /** Defines the parameters listed under the node's {@code <parameters>}. */
  protected void loadParameters(Node node) throws KettleXMLException {
    try {
      for (Node p : XMLHandler.getNodes(XMLHandler.getSubNode(node, "parameters"), "parameter")) {
        addParameterDefinition(XMLHandler.getTagValue(p, "name"), XMLHandler.getTagValue(p, "default_value"),
            XMLHandler.getTagValue(p, "description"));
      }
    } catch (DuplicateParamException e) {
      throw new KettleXMLException(e.getMessage(), e);
    }
  }

  /** Reads the node's {@code <connection>} elements. */
  protected void loadConnections(Node node) throws KettleXMLException {
    for (Node c : XMLHandler.getNodes(node, "connection")) {
      databases.add(new DatabaseMeta(c));
    }
  }

  /** Sets the name and, for a file, its folder into the space under the given variable names. */
  protected void setInternalKettleVariables(VariableSpace var, String nameVariable, String directoryVariable) {
    var.setVariable(nameVariable, name == null ? "" : name);
    if (filename != null) {
      String parent = new File(filename).getParent();
      var.setVariable(directoryVariable, parent == null ? "" : parent);
    }
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getFilename() {
    return filename;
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

  public String toString() {
    return name == null ? String.valueOf(filename) : name;
  }
}
