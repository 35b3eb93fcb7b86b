// Stand-in for the ETL host's built-in "get rows from result" step settings: the fields of the rows it hands
// on from the calling transformation ({@code <fields><field><name/><type/><length/><precision/>}).
// Only the Spark engine runs this step type here.
package org.pentaho.di.trans.steps.rowsfromresult;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step( id = "RowsFromResult", name = "Get rows from result", categoryDescription = "Job" )
public class RowsFromResultMeta extends BaseStepMeta implements StepMetaInterface {

  private String[] fieldname = new String[ 0 ];
  private int[] type = new int[ 0 ];
  private int[] length = new int[ 0 ];
  private int[] precision = new int[ 0 ];

  public void setDefault() {
    fieldname = new String[ 0 ];
    type = new int[ 0 ];
    length = new int[ 0 ];
    precision = new int[ 0 ];
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    List<Node> fields = XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "fields" ), "field" );
    fieldname = new String[ fields.size() ];
    type = new int[ fields.size() ];
    length = new int[ fields.size() ];
    precision = new int[ fields.size() ];
    for ( int i = 0; i < fieldname.length; i++ ) {
      fieldname[ i ] = XMLHandler.getTagValue( fields.get( i ), "name" );
      type[ i ] = ValueMetaBase.getType( Const.NVL( XMLHandler.getTagValue( fields.get( i ), "type" ), "String" ) );
      length[ i ] = Const.toInt( XMLHandler.getTagValue( fields.get( i ), "length" ), -1 );
      precision[ i ] = Const.toInt( XMLHandler.getTagValue( fields.get( i ), "precision" ), -1 );
    }
  }

  public String getXML() throws KettleException {
    StringBuilder xml = new StringBuilder( "<fields>" );
    for ( int i = 0; i < fieldname.length; i++ ) {
      xml.append( "<field>" ).append( XMLHandler.addTagValue( "name", fieldname[ i ], false ) )
        .append( XMLHandler.addTagValue( "type", ValueMetaBase.getTypeDesc( type[ i ] ), false ) )
        .append( XMLHandler.addTagValue( "length", length[ i ], false ) )
        .append( XMLHandler.addTagValue( "precision", precision[ i ], false ) ).append( "</field>" );
    }
    return xml.append( "</fields>" ).toString();
  }

  /** The declared fields. */
  public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep,
                         VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {
    for ( int i = 0; i < fieldname.length; i++ ) {
      try {
        // The host's step also sets each field's origin to the step name; this stub leaves the
        // origin unset.
        row.addValueMeta( ValueMetaFactory.createValueMeta( fieldname[ i ], type[ i ], length[ i ], precision[ i ] ) );
      } catch ( KettleException e ) {
        throw new KettleStepException( e );
      }
    }
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    // The host's step returns its running step here; this stub throws for every call, naming the
    // class (a subclass such as the records from stream step shows its own name).
    throw new UnsupportedOperationException( getClass().getSimpleName() + " runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    // The host's step gives its own data object; this stub gives a plain BaseStepData.
    return new BaseStepData();
  }
}
