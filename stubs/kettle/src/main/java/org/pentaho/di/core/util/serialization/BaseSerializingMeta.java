// Stand-in for the ETL host's base of streaming step settings that are copied through their XML form: a copy
// of the settings with every variable in them resolved.
package org.pentaho.di.core.util.serialization;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.streaming.common.BaseStreamStepMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

public abstract class BaseSerializingMeta extends BaseStreamStepMeta {

  /** A copy of these settings (written out by getXML, read back by loadXML) whose values have the variables resolved. */
  public BaseSerializingMeta withVariables( VariableSpace space ) {
    try {
      Node step = XMLHandler.loadXMLString( "<step>" + getXML() + "</step>", "step" );
      substitute( step, space );
      BaseSerializingMeta copy = getClass().getDeclaredConstructor().newInstance();
      copy.loadXML( step, null, (IMetaStore) null );
      copy.setParentStepMeta( getParentStepMeta() );
      return copy;
    } catch ( KettleException | ReflectiveOperationException e ) {
      throw new IllegalStateException( "Could not copy the settings of " + getClass().getSimpleName(), e );
    }
  }

  private static void substitute( Node node, VariableSpace space ) {
    if ( node.getNodeType() == Node.TEXT_NODE ) {
      node.setNodeValue( space.environmentSubstitute( node.getNodeValue() ) );
    }
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {
      substitute( child, space );
    }
  }
}
