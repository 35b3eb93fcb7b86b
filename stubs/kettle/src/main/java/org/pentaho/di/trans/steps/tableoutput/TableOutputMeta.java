// Stand-in for the host's built-in table output step settings: the <connection> (by name), <schema>,
// <table>, <truncate> (Y empties the table first), <specify_fields> (Y writes only the listed fields, each
// <field> with its <stream_name> and the <column_name> it goes to). The step runs on the Spark engine
// here (the engine's operation appends the rows through JDBC); there is no host step behind it.
package org.pentaho.di.trans.steps.tableoutput;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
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

@Step( id = "TableOutput", name = "Table output", categoryDescription = "Output" )
public class TableOutputMeta extends BaseStepMeta implements StepMetaInterface {

  private DatabaseMeta databaseMeta;
  private String schemaName;
  private String tableName;
  private boolean truncateTable;
  private boolean specifyFields;
  private String[] fieldStream = new String[ 0 ];
  private String[] fieldDatabase = new String[ 0 ];

  public DatabaseMeta getDatabaseMeta() {
    return databaseMeta;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getTableName() {
    return tableName;
  }

  public boolean truncateTable() {
    return truncateTable;
  }

  public boolean specifyFields() {
    return specifyFields;
  }

  public String[] getFieldStream() {
    return fieldStream;
  }

  public String[] getFieldDatabase() {
    return fieldDatabase;
  }

  public void setDefault() {
    databaseMeta = null;
    schemaName = null;
    tableName = null;
    truncateTable = false;
    specifyFields = false;
    fieldStream = new String[ 0 ];
    fieldDatabase = new String[ 0 ];
  }

  /**
   * Only the connection, schema, table, truncate flag and field mapping are read. The host's
   * settings such as commit size, batch use, ignore errors and returned keys are not kept, and
   * getXML writes none of them.
   */
  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    databaseMeta = DatabaseMeta.findDatabase( databases, XMLHandler.getTagValue( stepnode, "connection" ) );
    schemaName = XMLHandler.getTagValue( stepnode, "schema" );
    tableName = XMLHandler.getTagValue( stepnode, "table" );
    truncateTable = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "truncate" ) );
    specifyFields = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "specify_fields" ) );
    List<Node> fields = XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "fields" ), "field" );
    fieldStream = new String[ fields.size() ];
    fieldDatabase = new String[ fields.size() ];
    for ( int i = 0; i < fields.size(); i++ ) {
      fieldStream[ i ] = XMLHandler.getTagValue( fields.get( i ), "stream_name" );
      fieldDatabase[ i ] = Const.NVL( XMLHandler.getTagValue( fields.get( i ), "column_name" ), fieldStream[ i ] );
    }
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder()
      .append( XMLHandler.addTagValue( "connection", databaseMeta == null ? null : databaseMeta.getName() ) )
      .append( XMLHandler.addTagValue( "schema", schemaName ) ).append( XMLHandler.addTagValue( "table", tableName ) )
      .append( XMLHandler.addTagValue( "truncate", truncateTable ) )
      .append( XMLHandler.addTagValue( "specify_fields", specifyFields ) ).append( "<fields>" ).append( Const.CR );
    for ( int i = 0; i < fieldStream.length; i++ ) {
      xml.append( "<field>" ).append( XMLHandler.addTagValue( "column_name", fieldDatabase[ i ], false ) )
        .append( XMLHandler.addTagValue( "stream_name", fieldStream[ i ], false ) ).append( "</field>" )
        .append( Const.CR );
    }
    return xml.append( "</fields>" ).append( Const.CR ).toString();
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    // The host's meta returns its table output step here, which writes the rows to the table
    // itself; this stub always throws.
    throw new UnsupportedOperationException( "Step " + stepMeta.getName() + " runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
