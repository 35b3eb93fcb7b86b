// Stand-in for the ETL host's built-in unique rows step settings: compare fields with their case rule
// ({@code <fields><field><name/><case_insensitive/>}), a counter of duplicates ({@code <count_rows>},
// {@code <count_field>}) and sending duplicates to the error hop ({@code <reject_duplicate_row>},
// {@code <error_description>}). Only the Spark engine runs this step type here.
package org.pentaho.di.trans.steps.uniquerows;

import java.util.List;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaInteger;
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

@Step( id = "Unique", name = "Unique rows", categoryDescription = "Transform" )
public class UniqueRowsMeta extends BaseStepMeta implements StepMetaInterface {

  private boolean countRows;
  private String countField;
  private boolean rejectDuplicateRow;
  private String errorDescription;
  private String[] compareFields = new String[ 0 ];
  private boolean[] caseInsensitive = new boolean[ 0 ];

  public void setDefault() {
    countRows = false;
    countField = null;
    rejectDuplicateRow = false;
    errorDescription = null;
    compareFields = new String[ 0 ];
    caseInsensitive = new boolean[ 0 ];
  }

  public boolean isCountRows() {
    return countRows;
  }

  public String getCountField() {
    return countField;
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

  public boolean[] getCaseInsensitive() {
    return caseInsensitive;
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    countRows = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "count_rows" ) );
    countField = XMLHandler.getTagValue( stepnode, "count_field" );
    rejectDuplicateRow = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "reject_duplicate_row" ) );
    errorDescription = XMLHandler.getTagValue( stepnode, "error_description" );
    List<Node> fields = XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "fields" ), "field" );
    compareFields = new String[ fields.size() ];
    caseInsensitive = new boolean[ fields.size() ];
    for ( int i = 0; i < compareFields.length; i++ ) {
      compareFields[ i ] = XMLHandler.getTagValue( fields.get( i ), "name" );
      caseInsensitive[ i ] = "Y".equalsIgnoreCase( XMLHandler.getTagValue( fields.get( i ), "case_insensitive" ) );
    }
  }

  public String getXML() throws KettleException {
    StringBuilder xml = new StringBuilder( XMLHandler.addTagValue( "count_rows", countRows ) )
      .append( XMLHandler.addTagValue( "count_field", countField ) )
      .append( XMLHandler.addTagValue( "reject_duplicate_row", rejectDuplicateRow ) )
      .append( XMLHandler.addTagValue( "error_description", errorDescription ) ).append( "<fields>" );
    for ( int i = 0; i < compareFields.length; i++ ) {
      xml.append( "<field>" ).append( XMLHandler.addTagValue( "name", compareFields[ i ], false ) )
        .append( XMLHandler.addTagValue( "case_insensitive", caseInsensitive[ i ], false ) ).append( "</field>" );
    }
    return xml.append( "</fields>" ).toString();
  }

  /** The input fields, plus the counter when counting. */
  public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep,
                         VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {
    if ( countRows ) {
      // Kettle also sets the default integer length on the counter field, which this stub leaves
      // unset.
      ValueMetaInteger v = new ValueMetaInteger( countField );
      v.setOrigin( name );
      row.addValueMeta( v );
    }
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    // Kettle returns a unique rows step here, while this stub always throws, and getStepData gives
    // a plain BaseStepData instead of the step's own data class.
    throw new UnsupportedOperationException( "Unique rows runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
