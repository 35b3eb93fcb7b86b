// Stand-in for the ETL host's built-in unique rows (hash set) step settings: compare fields
// ({@code <fields><field><name/>}) and sending duplicates to the error hop ({@code <reject_duplicate_row>},
// {@code <error_description>}). The rows pass unchanged. Only the Spark engine runs this step type here.
package org.pentaho.di.trans.steps.uniquerowsbyhashset;

import java.util.List;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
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

@Step( id = "UniqueRowsByHashSet", name = "Unique rows (HashSet)", categoryDescription = "Transform" )
public class UniqueRowsByHashSetMeta extends BaseStepMeta implements StepMetaInterface {

  private boolean rejectDuplicateRow;
  private String errorDescription;
  private String[] compareFields = new String[ 0 ];

  public void setDefault() {
    rejectDuplicateRow = false;
    errorDescription = null;
    compareFields = new String[ 0 ];
  }

  public boolean isRejectDuplicateRow() {
    return rejectDuplicateRow;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public String[] getCompareFields() {
    return compareFields;
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    // Kettle's hash-set step also keeps a store-values flag, read from its own tag, which this
    // stub neither reads nor writes.
    rejectDuplicateRow = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "reject_duplicate_row" ) );
    errorDescription = XMLHandler.getTagValue( stepnode, "error_description" );
    List<Node> fields = XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "fields" ), "field" );
    compareFields = new String[ fields.size() ];
    for ( int i = 0; i < compareFields.length; i++ ) {
      compareFields[ i ] = XMLHandler.getTagValue( fields.get( i ), "name" );
    }
  }

  public String getXML() throws KettleException {
    StringBuilder xml = new StringBuilder( XMLHandler.addTagValue( "reject_duplicate_row", rejectDuplicateRow ) )
      .append( XMLHandler.addTagValue( "error_description", errorDescription ) ).append( "<fields>" );
    for ( String f : compareFields ) {
      xml.append( "<field>" ).append( XMLHandler.addTagValue( "name", f, false ) ).append( "</field>" );
    }
    return xml.append( "</fields>" ).toString();
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    // Kettle returns a running hash-set unique rows step here, while this stub always throws.
    throw new UnsupportedOperationException( "Unique rows (HashSet) runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
