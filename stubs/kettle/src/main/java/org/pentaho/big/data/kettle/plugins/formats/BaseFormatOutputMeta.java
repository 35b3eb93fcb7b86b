// Stand-in for the host's big-data format plug-ins: settings shared by the Avro, ORC and Parquet output
// steps: <filename> (variables allowed), <override_output> (Y replaces an existing target), <compression>
// and the <fields> to write. The stream passes through unchanged. The steps run on the Spark engine only:
// the engine's operations write the files, so there is no host step behind these settings.
package org.pentaho.big.data.kettle.plugins.formats;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.pentaho.di.core.Const;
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

/**
 * Holds a format output step's file name, override flag, compression type and field list, and
 * writes them to and reads them from step XML. Subclasses supply the field factory and their own
 * option tags, and getStep always throws, so no runnable step is ever built from these settings.
 */
public abstract class BaseFormatOutputMeta<F extends BaseFormatOutputField> extends BaseStepMeta
  implements StepMetaInterface {

  private String filename;
  public boolean overrideOutput;
  public String compressionType;
  private List<F> outputFields = new ArrayList<>();

  public String getFilename() {
    return filename;
  }

  public void setFilename( String filename ) {
    this.filename = filename;
  }

  public boolean isOverrideOutput() {
    return overrideOutput;
  }

  public String getCompressionType() {
    return compressionType;
  }

  public List<F> getOutputFields() {
    return outputFields;
  }

  /** The name the file is written under. */
  public String constructOutputFilename( String file ) {
    return file;
  }

  public String constructOutputFilename() {
    return constructOutputFilename( filename );
  }

  protected abstract Supplier<F> fieldFactory();

  /** The format's own settings. */
  protected abstract void loadOptions( Node stepnode );

  protected abstract String getOptionsXML();

  public void setDefault() {
    filename = null;
    overrideOutput = false;
    compressionType = null;
    outputFields = new ArrayList<>();
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    filename = XMLHandler.getTagValue( stepnode, "filename" );
    overrideOutput = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "override_output" ) );
    compressionType = XMLHandler.getTagValue( stepnode, "compression" );
    outputFields = new ArrayList<>();
    for ( Node node : XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "fields" ), "field" ) ) {
      F field = fieldFactory().get();
      field.loadXML( node );
      outputFields.add( field );
    }
    loadOptions( stepnode );
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder( XMLHandler.addTagValue( "filename", filename ) )
      .append( XMLHandler.addTagValue( "override_output", overrideOutput ) )
      .append( XMLHandler.addTagValue( "compression", compressionType ) ).append( getOptionsXML() )
      .append( "<fields>" ).append( Const.CR );
    for ( F field : outputFields ) {
      xml.append( field.getXML() );
    }
    return xml.append( "</fields>" ).append( Const.CR ).toString();
  }

  @Override public Object clone() {
    BaseFormatOutputMeta<F> copy = (BaseFormatOutputMeta<F>) super.clone();
    copy.outputFields = new ArrayList<>( outputFields );
    return copy;
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    throw new UnsupportedOperationException( "Step " + stepMeta.getName() + " runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
