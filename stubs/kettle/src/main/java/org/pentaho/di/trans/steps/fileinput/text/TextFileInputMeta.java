// Stand-in for the host's built-in text file input step settings: the files (see BaseFileInputMeta),
// the content (<file_type> CSV or Fixed, <separator>, <enclosure>, <escapechar>, <header>,
// <encoding>), file names taken from another step (<accept_filenames>, <accept_stepname>,
// <accept_field>) and the fields (<fields><field><name/><type/><format/><length/><precision/>
// <trim_type/></field>).
package org.pentaho.di.trans.steps.fileinput.text;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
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
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.file.BaseFileInputMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Reads and writes a text file input step's settings as XML. loadFiles fills the file list first;
 * then the content, accepting and per-field tags go into arrays that all share one length, and
 * getXML writes them back after getFilesXML. getFields turns each declared field into a value meta
 * whose origin is this step. The accepting settings and the filename field are kept but add no
 * fields here.
 */
@Step( id = "TextFileInput", name = "Text file input", categoryDescription = "Input" )
public class TextFileInputMeta extends BaseFileInputMeta {

  /** How the lines of the files are laid out. */
  public static class Content implements Cloneable {
    public String fileType = "CSV";
    public String separator = ";";
    public String enclosure = "\"";
    public String escapeCharacter;
    public boolean header = true;
    public String encoding;
    public String filenameField;

    @Override public Content clone() {
      try {
        return (Content) super.clone();
      } catch ( CloneNotSupportedException e ) {
        throw new IllegalStateException( e );
      }
    }
  }

  public Content content = new Content();

  private boolean acceptingFilenames;
  private String acceptingStepName;
  private String acceptingField;

  private String[] fieldName = new String[ 0 ];
  private String[] fieldType = new String[ 0 ];
  private String[] fieldFormat = new String[ 0 ];
  private int[] fieldLength = new int[ 0 ];
  private int[] fieldPrecision = new int[ 0 ];
  private String[] fieldTrimType = new String[ 0 ];

  /**
   * Only the content settings return to their defaults; the file list, field arrays and accepting
   * settings keep what they hold.
   */
  public void setDefault() {
    content = new Content();
  }

  public boolean isAcceptingFilenames() {
    return acceptingFilenames;
  }

  public String getAcceptingStepName() {
    return acceptingStepName;
  }

  public String getAcceptingField() {
    return acceptingField;
  }

  /** The fields of the lines, typed, with their formats. */
  public void getFields( RowMetaInterface rowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
                         VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {
    for ( int i = 0; i < fieldName.length; i++ ) {
      try {
        ValueMetaInterface v = ValueMetaFactory.createValueMeta( fieldName[ i ], ValueMetaBase.getType( fieldType[ i ] ),
          fieldLength[ i ], fieldPrecision[ i ] );
        v.setConversionMask( fieldFormat[ i ] );
        v.setTrimType( trimType( fieldTrimType[ i ] ) );
        v.setOrigin( name );
        rowMeta.addValueMeta( v );
      } catch ( Exception e ) {
        throw new KettleStepException( e );
      }
    }
  }

  private static int trimType( String code ) {
    // A missing code reads as "none" and case is ignored, so "Both" or "BOTH" trims both sides,
    // while an unknown code such as "all" trims nothing.
    switch ( Const.NVL( code, "none" ).toLowerCase() ) {
      case "left":
        return ValueMetaInterface.TRIM_TYPE_LEFT;
      case "right":
        return ValueMetaInterface.TRIM_TYPE_RIGHT;
      case "both":
        return ValueMetaInterface.TRIM_TYPE_BOTH;
      default:
        return ValueMetaInterface.TRIM_TYPE_NONE;
    }
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    loadFiles( stepnode );
    content = new Content();
    content.fileType = Const.NVL( XMLHandler.getTagValue( stepnode, "file_type" ), "CSV" );
    // A missing separator or enclosure stays null here rather than taking the ";" and "\""
    // defaults that a new Content holds.
    content.separator = XMLHandler.getTagValue( stepnode, "separator" );
    content.enclosure = XMLHandler.getTagValue( stepnode, "enclosure" );
    content.escapeCharacter = XMLHandler.getTagValue( stepnode, "escapechar" );
    content.header = !"N".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "header" ) );
    content.encoding = XMLHandler.getTagValue( stepnode, "encoding" );
    content.filenameField = XMLHandler.getTagValue( stepnode, "filename_field" );
    acceptingFilenames = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "accept_filenames" ) );
    acceptingStepName = XMLHandler.getTagValue( stepnode, "accept_stepname" );
    acceptingField = XMLHandler.getTagValue( stepnode, "accept_field" );
    List<Node> fields = XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "fields" ), "field" );
    int n = fields.size();
    fieldName = new String[ n ];
    fieldType = new String[ n ];
    fieldFormat = new String[ n ];
    fieldLength = new int[ n ];
    fieldPrecision = new int[ n ];
    fieldTrimType = new String[ n ];
    for ( int i = 0; i < n; i++ ) {
      Node f = fields.get( i );
      fieldName[ i ] = XMLHandler.getTagValue( f, "name" );
      fieldType[ i ] = Const.NVL( XMLHandler.getTagValue( f, "type" ), "String" );
      fieldFormat[ i ] = XMLHandler.getTagValue( f, "format" );
      fieldLength[ i ] = Const.toInt( XMLHandler.getTagValue( f, "length" ), -1 );
      fieldPrecision[ i ] = Const.toInt( XMLHandler.getTagValue( f, "precision" ), -1 );
      fieldTrimType[ i ] = XMLHandler.getTagValue( f, "trim_type" );
    }
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder( getFilesXML() );
    xml.append( XMLHandler.addTagValue( "file_type", content.fileType ) )
      .append( XMLHandler.addTagValue( "separator", content.separator ) )
      .append( XMLHandler.addTagValue( "enclosure", content.enclosure ) )
      .append( XMLHandler.addTagValue( "escapechar", content.escapeCharacter ) )
      .append( XMLHandler.addTagValue( "header", content.header ) )
      .append( XMLHandler.addTagValue( "encoding", content.encoding ) )
      .append( XMLHandler.addTagValue( "filename_field", content.filenameField ) )
      .append( XMLHandler.addTagValue( "accept_filenames", acceptingFilenames ) )
      .append( XMLHandler.addTagValue( "accept_stepname", acceptingStepName ) )
      .append( XMLHandler.addTagValue( "accept_field", acceptingField ) ).append( "<fields>" ).append( Const.CR );
    for ( int i = 0; i < fieldName.length; i++ ) {
      xml.append( "<field>" ).append( XMLHandler.addTagValue( "name", fieldName[ i ], false ) )
        .append( XMLHandler.addTagValue( "type", fieldType[ i ], false ) )
        .append( XMLHandler.addTagValue( "format", fieldFormat[ i ], false ) )
        .append( XMLHandler.addTagValue( "length", fieldLength[ i ], false ) )
        .append( XMLHandler.addTagValue( "precision", fieldPrecision[ i ], false ) )
        .append( XMLHandler.addTagValue( "trim_type", fieldTrimType[ i ], false ) ).append( "</field>" )
        .append( Const.CR );
    }
    return xml.append( "</fields>" ).append( Const.CR ).toString();
  }

  @Override public Object clone() {
    TextFileInputMeta copy = (TextFileInputMeta) super.clone();
    copy.content = content.clone();
    return copy;
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    return new TextFileInput( stepMeta, stepDataInterface, cnr, tr, trans );
  }

  public StepDataInterface getStepData() {
    return new TextFileInputData();
  }
}
