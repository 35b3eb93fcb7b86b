// Stand-in for the ETL host's built-in abort step settings: the number of rows after which the transformation
// is aborted ({@code <row_threshold>}), the message logged then ({@code <message>}), whether each row is logged
// ({@code <always_log_rows>}) and whether the abort is an error ({@code <abort_with_error>}; else the
// transformation just stops). Only the Spark engine runs this step type here.
package org.pentaho.di.trans.steps.abort;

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

@Step( id = "Abort", name = "Abort", categoryDescription = "Flow" )
public class AbortMeta extends BaseStepMeta implements StepMetaInterface {

  private String rowThreshold = "0";
  private String message;
  private boolean alwaysLogRows;
  private boolean abortWithError = true;

  public void setDefault() {
    rowThreshold = "0";
    message = null;
    alwaysLogRows = false;
    abortWithError = true;
  }

  public String getRowThreshold() {
    return rowThreshold;
  }

  public String getMessage() {
    return message;
  }

  public boolean isAlwaysLogRows() {
    return alwaysLogRows;
  }

  public boolean isAbortWithError() {
    return abortWithError;
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    rowThreshold = Const.NVL( XMLHandler.getTagValue( stepnode, "row_threshold" ), "0" );
    message = XMLHandler.getTagValue( stepnode, "message" );
    alwaysLogRows = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "always_log_rows" ) );
    abortWithError = !"N".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "abort_with_error" ) );
  }

  public String getXML() {
    return XMLHandler.addTagValue( "row_threshold", rowThreshold ) + XMLHandler.addTagValue( "message", message )
      + XMLHandler.addTagValue( "always_log_rows", alwaysLogRows )
      + XMLHandler.addTagValue( "abort_with_error", abortWithError );
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    throw new UnsupportedOperationException( "Abort runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
