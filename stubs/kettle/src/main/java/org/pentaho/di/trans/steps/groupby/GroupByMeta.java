// Stand-in for the ETL host's built-in group by step settings: group fields ({@code <group><field><name/>}),
// aggregates ({@code <fields><field><aggregate/><subject/><type/><valuefield/>}), "pass all rows"
// ({@code <all_rows>}), line number in group ({@code <add_linenr>}, {@code <linenr_fieldname>}) and "always give
// back a row" ({@code <give_back_row>}); and the fields it sends on. Only the Spark engine runs this step type.
package org.pentaho.di.trans.steps.groupby;

import java.util.Arrays;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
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

@Step( id = "GroupBy", name = "Group by", categoryDescription = "Statistics" )
public class GroupByMeta extends BaseStepMeta implements StepMetaInterface {

  /** Aggregate type codes as written in the .ktr; the type id is the index. */
  public static final String[] typeGroupCode = { "-", "SUM", "AVERAGE", "MEDIAN", "PERCENTILE", "MIN", "MAX",
    "COUNT_ALL", "CONCAT_COMMA", "FIRST", "LAST", "FIRST_INCL_NULL", "LAST_INCL_NULL", "CUM_SUM", "CUM_AVG",
    "STD_DEV", "CONCAT_STRING", "COUNT_DISTINCT", "COUNT_ANY" };

  private boolean passAllRows;
  private boolean addingLineNrInGroup;
  private String lineNrInGroupField;
  private boolean alwaysGivingBackOneRow;
  private String[] groupField = new String[ 0 ];
  private String[] aggregateField = new String[ 0 ];
  private String[] subjectField = new String[ 0 ];
  private int[] aggregateType = new int[ 0 ];
  private String[] valueField = new String[ 0 ];

  public void setDefault() {
    passAllRows = false;
    addingLineNrInGroup = false;
    lineNrInGroupField = null;
    alwaysGivingBackOneRow = false;
    groupField = new String[ 0 ];
    aggregateField = new String[ 0 ];
    subjectField = new String[ 0 ];
    aggregateType = new int[ 0 ];
    valueField = new String[ 0 ];
  }

  public boolean passAllRows() {
    return passAllRows;
  }

  public boolean isAddingLineNrInGroup() {
    return addingLineNrInGroup;
  }

  public String getLineNrInGroupField() {
    return lineNrInGroupField;
  }

  public boolean isAlwaysGivingBackOneRow() {
    return alwaysGivingBackOneRow;
  }

  public String[] getGroupField() {
    return groupField;
  }

  public String[] getAggregateField() {
    return aggregateField;
  }

  public String[] getSubjectField() {
    return subjectField;
  }

  public int[] getAggregateType() {
    return aggregateType;
  }

  public String[] getValueField() {
    return valueField;
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    passAllRows = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "all_rows" ) );
    addingLineNrInGroup = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "add_linenr" ) );
    lineNrInGroupField = XMLHandler.getTagValue( stepnode, "linenr_fieldname" );
    alwaysGivingBackOneRow = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "give_back_row" ) );
    List<Node> groups = XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "group" ), "field" );
    groupField = new String[ groups.size() ];
    for ( int i = 0; i < groupField.length; i++ ) {
      groupField[ i ] = XMLHandler.getTagValue( groups.get( i ), "name" );
    }
    List<Node> fields = XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "fields" ), "field" );
    aggregateField = new String[ fields.size() ];
    subjectField = new String[ fields.size() ];
    aggregateType = new int[ fields.size() ];
    valueField = new String[ fields.size() ];
    for ( int i = 0; i < aggregateField.length; i++ ) {
      aggregateField[ i ] = XMLHandler.getTagValue( fields.get( i ), "aggregate" );
      subjectField[ i ] = XMLHandler.getTagValue( fields.get( i ), "subject" );
      aggregateType[ i ] = typeId( typeGroupCode, XMLHandler.getTagValue( fields.get( i ), "type" ) );
      valueField[ i ] = XMLHandler.getTagValue( fields.get( i ), "valuefield" );
    }
  }

  /** Index of an aggregate type code; 0 ("-") when unknown. */
  static int typeId( String[] codes, String code ) {
    return Math.max( 0, Arrays.asList( codes ).indexOf( Const.NVL( code, "-" ).toUpperCase() ) );
  }

  public String getXML() throws KettleException {
    StringBuilder xml = new StringBuilder( XMLHandler.addTagValue( "all_rows", passAllRows ) )
      .append( XMLHandler.addTagValue( "add_linenr", addingLineNrInGroup ) )
      .append( XMLHandler.addTagValue( "linenr_fieldname", lineNrInGroupField ) )
      .append( XMLHandler.addTagValue( "give_back_row", alwaysGivingBackOneRow ) ).append( "<group>" );
    for ( String g : groupField ) {
      xml.append( "<field>" ).append( XMLHandler.addTagValue( "name", g, false ) ).append( "</field>" );
    }
    xml.append( "</group>" ).append( Const.CR ).append( "<fields>" );
    for ( int i = 0; i < aggregateField.length; i++ ) {
      xml.append( "<field>" ).append( XMLHandler.addTagValue( "aggregate", aggregateField[ i ], false ) )
        .append( XMLHandler.addTagValue( "subject", subjectField[ i ], false ) )
        .append( XMLHandler.addTagValue( "type", typeGroupCode[ aggregateType[ i ] ], false ) )
        .append( XMLHandler.addTagValue( "valuefield", valueField[ i ], false ) ).append( "</field>" );
    }
    return xml.append( "</fields>" ).append( Const.CR ).toString();
  }

  /**
   * The group fields (or, passing all rows, every input field), then one field per aggregate, then
   * the line number in the group when passing all rows.
   */
  public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep,
                         VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {
    RowMetaInterface fields = new RowMeta();
    if ( passAllRows ) {
      fields.addRowMeta( row );
    } else {
      for ( String g : groupField ) {
        fields.addValueMeta( inputField( row, g ).clone() );
      }
    }
    for ( int i = 0; i < aggregateField.length; i++ ) {
      fields.addValueMeta( aggregate( aggregateField[ i ], typeGroupCode[ aggregateType[ i ] ],
        inputField( row, subjectField[ i ] ), name ) );
    }
    if ( passAllRows && addingLineNrInGroup ) {
      fields.addValueMeta( aggregate( lineNrInGroupField, "COUNT_ALL", null, name ) );
    }
    row.clear();
    row.addRowMeta( fields );
  }

  /**
   * A missing field always throws here. The host's group by step instead leaves out a group field
   * it can't find and skips an aggregate whose subject is missing, unless that aggregate is a
   * count of any rows.
   */
  static ValueMetaInterface inputField( RowMetaInterface row, String field ) throws KettleStepException {
    ValueMetaInterface v = row.searchValueMeta( field );
    if ( v == null ) {
      throw new KettleStepException( "Field '" + field + "' is not in the input of the group by step" );
    }
    return v;
  }

  /**
   * The field an aggregate gives: counts are integers, averages, medians, percentiles and standard
   * deviations numbers, concatenations strings; sums, minimum, maximum, first and last keep the
   * subject's type.
   */
  static ValueMetaInterface aggregate( String fieldName, String code, ValueMetaInterface subject, String origin )
    throws KettleStepException {
    int type;
    if ( code.startsWith( "COUNT" ) ) {
      type = ValueMetaInterface.TYPE_INTEGER;
    } else if ( code.startsWith( "CONCAT" ) ) {
      type = ValueMetaInterface.TYPE_STRING;
    } else if ( Arrays.asList( "AVERAGE", "CUM_AVG", "MEDIAN", "PERCENTILE", "STD_DEV" ).contains( code ) ) {
      type = ValueMetaInterface.TYPE_NUMBER;
    } else {
      type = subject.getType();
    }
    try {
      ValueMetaInterface v = ValueMetaFactory.createValueMeta( fieldName, type );
      v.setOrigin( origin );
      return v;
    } catch ( KettleException e ) {
      throw new KettleStepException( e );
    }
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    // The host's group by step returns its running step here; this stub throws on every call, so
    // nothing but the Spark engine can run it.
    throw new UnsupportedOperationException( "Group by runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    // The host's step gives its own group by data object; this stub gives a plain BaseStepData.
    return new BaseStepData();
  }
}
