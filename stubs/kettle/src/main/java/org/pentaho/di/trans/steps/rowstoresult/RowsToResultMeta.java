// Stand-in for the ETL host's built-in "copy rows to result" step settings (none): it hands its input rows on
// and to the calling transformation. Only the Spark engine runs this step type here.
package org.pentaho.di.trans.steps.rowstoresult;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

@Step( id = "RowsToResult", name = "Copy rows to result", categoryDescription = "Job" )
public class RowsToResultMeta extends BaseStepMeta implements StepMetaInterface {

  public void setDefault() {
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    throw new UnsupportedOperationException( "Copy rows to result runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
