// Stand-in for the ETL host's built-in merge join step settings: the two steps it joins (info streams
// {@code <step1>}, {@code <step2>}), their key fields ({@code <keys_1><key/>}, {@code <keys_2><key/>}) and the join
// type ({@code <join_type>}: INNER, LEFT OUTER, RIGHT OUTER, FULL OUTER). It sends the first side's fields
// followed by the second side's. Only the Spark engine runs this step type here.
package org.pentaho.di.trans.steps.mergejoin;

import java.util.List;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepIOMeta;
import org.pentaho.di.trans.step.StepIOMetaInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.step.errorhandling.Stream;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step( id = "MergeJoin", name = "Merge join", categoryDescription = "Joins" )
public class MergeJoinMeta extends BaseStepMeta implements StepMetaInterface {

  private String joinType = "INNER";
  private String stepname1;
  private String stepname2;
  private String[] keyFields1 = new String[ 0 ];
  private String[] keyFields2 = new String[ 0 ];

  public void setDefault() {
    joinType = "INNER";
    stepname1 = null;
    stepname2 = null;
    keyFields1 = new String[ 0 ];
    keyFields2 = new String[ 0 ];
  }

  public String getJoinType() {
    return joinType;
  }

  public String[] getKeyFields1() {
    return keyFields1;
  }

  public String[] getKeyFields2() {
    return keyFields2;
  }

  /** Info stream 0 is the first (left) side, 1 the second. */
  public StepIOMetaInterface getStepIOMeta() {
    StepIOMeta ioMeta = new StepIOMeta();
    ioMeta.addStream( new Stream( stepname1, getParentStepMeta() ) );
    ioMeta.addStream( new Stream( stepname2, getParentStepMeta() ) );
    return ioMeta;
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    joinType = XMLHandler.getTagValue( stepnode, "join_type" );
    stepname1 = XMLHandler.getTagValue( stepnode, "step1" );
    stepname2 = XMLHandler.getTagValue( stepnode, "step2" );
    keyFields1 = keys( XMLHandler.getSubNode( stepnode, "keys_1" ) );
    keyFields2 = keys( XMLHandler.getSubNode( stepnode, "keys_2" ) );
  }

  private static String[] keys( Node keys ) {
    List<Node> nodes = XMLHandler.getNodes( keys, "key" );
    String[] names = new String[ nodes.size() ];
    for ( int i = 0; i < names.length; i++ ) {
      names[ i ] = XMLHandler.getNodeValue( nodes.get( i ) );
    }
    return names;
  }

  public String getXML() throws KettleException {
    StringBuilder xml = new StringBuilder( XMLHandler.addTagValue( "join_type", joinType ) )
      .append( XMLHandler.addTagValue( "step1", stepname1 ) ).append( XMLHandler.addTagValue( "step2", stepname2 ) )
      .append( "<keys_1>" );
    for ( String k : keyFields1 ) {
      xml.append( XMLHandler.addTagValue( "key", k, false ) );
    }
    xml.append( "</keys_1><keys_2>" );
    for ( String k : keyFields2 ) {
      xml.append( XMLHandler.addTagValue( "key", k, false ) );
    }
    return xml.append( "</keys_2>" ).toString();
  }

  /** The fields of both sides; a name the first side already has gets a "_1" suffix. */
  public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep,
                         VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {
    if ( info != null ) {
      for ( RowMetaInterface side : info ) {
        if ( side != null ) {
          row.mergeRowMeta( side );
        }
      }
    }
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    throw new UnsupportedOperationException( "Merge join runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
