// Stand-in for the host's big-data format plug-ins: settings shared by the Avro, ORC and Parquet input
// steps: a single <filename>, the file list of file input steps (<file> entries, see BaseFileInputMeta)
// and the <fields>, each giving one stream field. The steps run on the Spark engine only: the engine's
// operations read the files, so there is no host step behind these settings.
package org.pentaho.big.data.kettle.plugins.formats;

import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.file.BaseFileInputMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

public abstract class BaseFormatInputMeta extends BaseFileInputMeta {

  private String filename;

  public String getFilename() {
    return filename;
  }

  /** The configured fields, one per stream field. */
  public abstract BaseFormatInputField[] getInputFields();

  protected abstract void loadFields( List<Node> fields );

  protected static <F extends BaseFormatInputField> F[] fields( List<Node> nodes, IntFunction<F[]> array,
                                                               Supplier<F> field ) {
    F[] fields = array.apply( nodes.size() );
    for ( int i = 0; i < fields.length; i++ ) {
      fields[ i ] = field.get();
      fields[ i ].loadXML( nodes.get( i ) );
    }
    return fields;
  }

  public void setDefault() {
    filename = null;
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    loadFiles( stepnode );
    filename = XMLHandler.getTagValue( stepnode, "filename" );
    loadFields( XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "fields" ), "field" ) );
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder( getFilesXML() ).append( XMLHandler.addTagValue( "filename", filename ) )
      .append( "<fields>" ).append( Const.CR );
    for ( BaseFormatInputField field : getInputFields() ) {
      xml.append( field.getXML() );
    }
    return xml.append( "</fields>" ).append( Const.CR ).toString();
  }

  /** One field per configured field: its stream name and host type, dates with their mask. */
  public void getFields( RowMetaInterface rowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
                         VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {
    for ( BaseFormatInputField field : getInputFields() ) {
      try {
        ValueMetaInterface v = ValueMetaFactory.createValueMeta( field.getPentahoFieldName(), field.getPentahoType() );
        v.setConversionMask( field.getStringFormat() );
        v.setOrigin( name );
        rowMeta.addValueMeta( v );
      } catch ( Exception e ) {
        throw new KettleStepException( e );
      }
    }
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    throw new UnsupportedOperationException( "Step " + stepMeta.getName() + " runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
