// Stand-in for the ETL host's transformation executor parameters: the sub-transformation's variables with the
// values set for them ({@code <parameters><variablemapping><variable/><input/>}) and whether it inherits all
// variables of the calling transformation ({@code <inherit_all_vars>}).
package org.pentaho.di.trans.steps.transexecutor;

import java.util.List;

import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

public class TransExecutorParameters implements Cloneable {

  private String[] variable = new String[ 0 ];
  private String[] input = new String[ 0 ];
  private boolean inheritingAllVariables = true;

  public TransExecutorParameters() {
  }

  public TransExecutorParameters( Node paramsNode ) {
    List<Node> mappings = XMLHandler.getNodes( paramsNode, "variablemapping" );
    variable = new String[ mappings.size() ];
    input = new String[ mappings.size() ];
    for ( int i = 0; i < variable.length; i++ ) {
      variable[ i ] = XMLHandler.getTagValue( mappings.get( i ), "variable" );
      // Kettle also reads a field tag in each variable mapping, so that a value can come from an
      // input field. This stub ignores that tag and writes no such tag back.
      input[ i ] = XMLHandler.getTagValue( mappings.get( i ), "input" );
    }
    inheritingAllVariables = paramsNode == null
      || !"N".equalsIgnoreCase( XMLHandler.getTagValue( paramsNode, "inherit_all_vars" ) );
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder( "<parameters>" );
    for ( int i = 0; i < variable.length; i++ ) {
      xml.append( "<variablemapping>" ).append( XMLHandler.addTagValue( "variable", variable[ i ], false ) )
        .append( XMLHandler.addTagValue( "input", input[ i ], false ) ).append( "</variablemapping>" );
    }
    return xml.append( XMLHandler.addTagValue( "inherit_all_vars", inheritingAllVariables, false ) )
      .append( "</parameters>" ).toString();
  }

  public String[] getVariable() {
    return variable;
  }

  public String[] getInput() {
    return input;
  }

  public boolean isInheritingAllVariables() {
    return inheritingAllVariables;
  }
}
