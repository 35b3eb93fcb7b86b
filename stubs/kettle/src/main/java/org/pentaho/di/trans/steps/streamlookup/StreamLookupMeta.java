// Stand-in for the ETL host's built-in stream lookup step settings: the step whose rows are looked up (info
// stream {@code <from>}), key pairs ({@code <lookup><key><name/><field/>}: main-stream field, lookup field) and the
// values added to each row ({@code <lookup><value><name/><rename/><default/><type/>}).
package org.pentaho.di.trans.steps.streamlookup;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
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

@Step( id = "StreamLookup", name = "Stream lookup", categoryDescription = "Lookup" )
public class StreamLookupMeta extends BaseStepMeta implements StepMetaInterface {

  private String lookupStepname;
  private String[] keystream = new String[ 0 ];
  private String[] keylookup = new String[ 0 ];
  private String[] value = new String[ 0 ];
  private String[] valueName = new String[ 0 ];
  private String[] valueDefault = new String[ 0 ];
  private int[] valueDefaultType = new int[ 0 ];

  public void setDefault() {
    lookupStepname = null;
    keystream = new String[ 0 ];
    keylookup = new String[ 0 ];
    value = new String[ 0 ];
    valueName = new String[ 0 ];
    valueDefault = new String[ 0 ];
    valueDefaultType = new int[ 0 ];
  }

  public String[] getKeystream() {
    return keystream;
  }

  public String[] getKeylookup() {
    return keylookup;
  }

  public String[] getValue() {
    return value;
  }

  public String[] getValueDefault() {
    return valueDefault;
  }

  /** Info stream 0 is the lookup step. */
  public StepIOMetaInterface getStepIOMeta() {
    StepIOMeta ioMeta = new StepIOMeta();
    ioMeta.addStream( new Stream( lookupStepname, getParentStepMeta() ) );
    return ioMeta;
  }

  /**
   * Only <from> and the key and value lists are read. The host's input_sorted, preserve_memory,
   * sorted_list and integer_pair settings are ignored here, and getXML writes none of them back.
   */
  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    lookupStepname = XMLHandler.getTagValue( stepnode, "from" );
    Node lookup = XMLHandler.getSubNode( stepnode, "lookup" );
    List<Node> keys = XMLHandler.getNodes( lookup, "key" );
    keystream = new String[ keys.size() ];
    keylookup = new String[ keys.size() ];
    for ( int i = 0; i < keystream.length; i++ ) {
      keystream[ i ] = XMLHandler.getTagValue( keys.get( i ), "name" );
      keylookup[ i ] = XMLHandler.getTagValue( keys.get( i ), "field" );
    }
    List<Node> values = XMLHandler.getNodes( lookup, "value" );
    value = new String[ values.size() ];
    valueName = new String[ values.size() ];
    valueDefault = new String[ values.size() ];
    valueDefaultType = new int[ values.size() ];
    for ( int i = 0; i < value.length; i++ ) {
      value[ i ] = XMLHandler.getTagValue( values.get( i ), "name" );
      valueName[ i ] = Const.NVL( XMLHandler.getTagValue( values.get( i ), "rename" ), value[ i ] );
      valueDefault[ i ] = XMLHandler.getTagValue( values.get( i ), "default" );
      valueDefaultType[ i ] = ValueMetaBase.getType( Const.NVL( XMLHandler.getTagValue( values.get( i ), "type" ),
        "String" ) );
    }
  }

  public String getXML() throws KettleException {
    StringBuilder xml = new StringBuilder( XMLHandler.addTagValue( "from", lookupStepname ) ).append( "<lookup>" );
    for ( int i = 0; i < keystream.length; i++ ) {
      xml.append( "<key>" ).append( XMLHandler.addTagValue( "name", keystream[ i ], false ) )
        .append( XMLHandler.addTagValue( "field", keylookup[ i ], false ) ).append( "</key>" );
    }
    for ( int i = 0; i < value.length; i++ ) {
      xml.append( "<value>" ).append( XMLHandler.addTagValue( "name", value[ i ], false ) )
        .append( XMLHandler.addTagValue( "rename", valueName[ i ], false ) )
        .append( XMLHandler.addTagValue( "default", valueDefault[ i ], false ) )
        .append( XMLHandler.addTagValue( "type", ValueMetaBase.getTypeDesc( valueDefaultType[ i ] ), false ) )
        .append( "</value>" );
    }
    return xml.append( "</lookup>" ).toString();
  }

  /**
   * The input fields, then the looked-up values under their new names, typed as in the lookup step
   * (info[0]) or, without it, by their default's type.
   */
  public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep,
                         VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {
    for ( int i = 0; i < value.length; i++ ) {
      ValueMetaInterface v = info == null || info[ 0 ] == null ? null : info[ 0 ].searchValueMeta( value[ i ] );
      try {
        v = v == null ? ValueMetaFactory.createValueMeta( valueName[ i ], valueDefaultType[ i ] ) : v.clone();
      } catch ( KettleException e ) {
        throw new KettleStepException( e );
      }
      v.setName( valueName[ i ] );
      v.setOrigin( name );
      row.addValueMeta( v );
    }
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    return new StreamLookup( stepMeta, stepDataInterface, cnr, tr, trans );
  }

  public StepDataInterface getStepData() {
    return new StreamLookupData();
  }
}
