// Stand-in for the ETL host's built-in transformation executor step settings: the sub-transformation
// ({@code <filename>}, or {@code <directory_path>} and {@code <trans_name>}), its parameters, and the steps that get
// the input rows ({@code <executors_output_step>}), the sub-transformation's result rows
// ({@code <result_rows_target_step>}, with their fields {@code <result_rows_field><name/><type/>}) and the names of
// its result files ({@code <result_files_target_step>}, field {@code <result_files_file_name_field>}). Only the Spark
// engine runs this step type here.
package org.pentaho.di.trans.steps.transexecutor;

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
import org.pentaho.di.core.row.value.ValueMetaString;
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

@Step( id = "TransExecutor", name = "Transformation executor", categoryDescription = "Flow" )
public class TransExecutorMeta extends BaseStepMeta implements StepMetaInterface {

  private String fileName;
  private String transName;
  private String directoryPath;
  private TransExecutorParameters parameters = new TransExecutorParameters();
  private String executorsOutputStep;
  private String outputRowsSourceStep;
  private String[] outputRowsField = new String[ 0 ];
  private int[] outputRowsType = new int[ 0 ];
  private String resultFilesTargetStep;
  private String resultFilesFileNameField = "FileName";

  public void setDefault() {
    fileName = null;
    transName = null;
    directoryPath = null;
    parameters = new TransExecutorParameters();
    executorsOutputStep = null;
    outputRowsSourceStep = null;
    outputRowsField = new String[ 0 ];
    outputRowsType = new int[ 0 ];
    resultFilesTargetStep = null;
    resultFilesFileNameField = "FileName";
  }

  public String getFileName() {
    return fileName;
  }

  public String getTransName() {
    return transName;
  }

  public String getDirectoryPath() {
    return directoryPath;
  }

  public TransExecutorParameters getParameters() {
    return parameters;
  }

  public String getExecutorsOutputStep() {
    return executorsOutputStep;
  }

  public String getOutputRowsSourceStep() {
    return outputRowsSourceStep;
  }

  public String getResultFilesTargetStep() {
    return resultFilesTargetStep;
  }

  public String getResultFilesFileNameField() {
    return resultFilesFileNameField;
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    fileName = XMLHandler.getTagValue( stepnode, "filename" );
    transName = XMLHandler.getTagValue( stepnode, "trans_name" );
    directoryPath = XMLHandler.getTagValue( stepnode, "directory_path" );
    parameters = new TransExecutorParameters( XMLHandler.getSubNode( stepnode, "parameters" ) );
    executorsOutputStep = XMLHandler.getTagValue( stepnode, "executors_output_step" );
    outputRowsSourceStep = XMLHandler.getTagValue( stepnode, "result_rows_target_step" );
    // Each field keeps only a name and a type here. Kettle also reads a length and precision for
    // each one, along with the execution-result target and the row-grouping settings, none of
    // which this stub keeps.
    List<Node> fields = XMLHandler.getNodes( stepnode, "result_rows_field" );
    outputRowsField = new String[ fields.size() ];
    outputRowsType = new int[ fields.size() ];
    for ( int i = 0; i < outputRowsField.length; i++ ) {
      outputRowsField[ i ] = XMLHandler.getTagValue( fields.get( i ), "name" );
      outputRowsType[ i ] = ValueMetaBase.getType( Const.NVL( XMLHandler.getTagValue( fields.get( i ), "type" ),
        "String" ) );
    }
    resultFilesTargetStep = XMLHandler.getTagValue( stepnode, "result_files_target_step" );
    resultFilesFileNameField = Const.NVL( XMLHandler.getTagValue( stepnode, "result_files_file_name_field" ),
      "FileName" );
  }

  public String getXML() throws KettleException {
    StringBuilder xml = new StringBuilder( XMLHandler.addTagValue( "filename", fileName ) )
      .append( XMLHandler.addTagValue( "trans_name", transName ) )
      .append( XMLHandler.addTagValue( "directory_path", directoryPath ) ).append( parameters.getXML() )
      .append( XMLHandler.addTagValue( "executors_output_step", executorsOutputStep ) )
      .append( XMLHandler.addTagValue( "result_rows_target_step", outputRowsSourceStep ) );
    for ( int i = 0; i < outputRowsField.length; i++ ) {
      xml.append( "<result_rows_field>" ).append( XMLHandler.addTagValue( "name", outputRowsField[ i ], false ) )
        .append( XMLHandler.addTagValue( "type", ValueMetaBase.getTypeDesc( outputRowsType[ i ] ), false ) )
        .append( "</result_rows_field>" );
    }
    return xml.append( XMLHandler.addTagValue( "result_files_target_step", resultFilesTargetStep ) )
      .append( XMLHandler.addTagValue( "result_files_file_name_field", resultFilesFileNameField ) ).toString();
  }

  /**
   * The result rows' fields towards the result rows target, the file name field towards the result
   * files target, else the input fields.
   */
  public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep,
                         VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {
    if ( nextStep == null ) {
      return;
    }
    if ( nextStep.getName().equalsIgnoreCase( outputRowsSourceStep ) ) {
      row.clear();
      for ( int i = 0; i < outputRowsField.length; i++ ) {
        try {
          row.addValueMeta( ValueMetaFactory.createValueMeta( outputRowsField[ i ], outputRowsType[ i ] ) );
        } catch ( KettleException e ) {
          throw new KettleStepException( e );
        }
      }
    } else if ( nextStep.getName().equalsIgnoreCase( resultFilesTargetStep ) ) {
      row.clear();
      row.addValueMeta( new ValueMetaString( resultFilesFileNameField ) );
    }
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    // Kettle returns a running transformation executor step here, while this stub always throws.
    // Anything that builds a local step from this meta fails.
    throw new UnsupportedOperationException( "Transformation executor runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    // A plain BaseStepData, where Kettle gives its own transformation executor data class.
    return new BaseStepData();
  }
}
