// Stand-in for the host's built-in sort rows step settings: the sort keys
// (<fields><field><name/><ascending>Y</ascending><case_sensitive>Y</case_sensitive></field></fields>).
package org.pentaho.di.trans.steps.sort;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step( id = "SortRows", name = "Sort rows", categoryDescription = "Transform" )
public class SortRowsMeta extends BaseStepMeta implements StepMetaInterface {

  private String[] fieldName = new String[ 0 ];
  private boolean[] ascending = new boolean[ 0 ];
  private boolean[] caseSensitive = new boolean[ 0 ];

  public void setDefault() {
    fieldName = new String[ 0 ];
    ascending = new boolean[ 0 ];
    caseSensitive = new boolean[ 0 ];
  }

  public String[] getFieldName() {
    return fieldName;
  }

  public boolean[] getAscending() {
    return ascending;
  }

  public boolean[] getCaseSensitive() {
    return caseSensitive;
  }

  /**
   * Only the sort keys are read here. The host's step also reads settings such as its temporary
   * directory, file prefix, sort size, compression and unique-rows flag, which this stub neither
   * keeps nor writes back in getXML.
   */
  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    List<Node> fields = XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "fields" ), "field" );
    fieldName = new String[ fields.size() ];
    ascending = new boolean[ fields.size() ];
    caseSensitive = new boolean[ fields.size() ];
    for ( int i = 0; i < fields.size(); i++ ) {
      fieldName[ i ] = XMLHandler.getTagValue( fields.get( i ), "name" );
      ascending[ i ] = !"N".equalsIgnoreCase( XMLHandler.getTagValue( fields.get( i ), "ascending" ) );
      caseSensitive[ i ] = !"N".equalsIgnoreCase( XMLHandler.getTagValue( fields.get( i ), "case_sensitive" ) );
    }
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder( "<fields>" ).append( Const.CR );
    for ( int i = 0; i < fieldName.length; i++ ) {
      xml.append( "<field>" ).append( XMLHandler.addTagValue( "name", fieldName[ i ], false ) )
        .append( XMLHandler.addTagValue( "ascending", ascending[ i ], false ) )
        .append( XMLHandler.addTagValue( "case_sensitive", caseSensitive[ i ], false ) ).append( "</field>" )
        .append( Const.CR );
    }
    return xml.append( "</fields>" ).append( Const.CR ).toString();
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    return new SortRows( stepMeta, stepDataInterface, cnr, tr, trans );
  }

  public StepDataInterface getStepData() {
    return new SortRowsData();
  }
}
