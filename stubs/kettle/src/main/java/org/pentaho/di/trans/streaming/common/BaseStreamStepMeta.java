// Stand-in for the host's base of streaming consumer steps: the sub-transformation that handles
// each batch, and the batch duration (milliseconds; may hold variables).
package org.pentaho.di.trans.streaming.common;

import java.util.List;

import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;

public abstract class BaseStreamStepMeta extends BaseStepMeta implements StepMetaInterface {

  protected String transformationPath = "";
  /**
   * Kettle's streaming base also keeps a batch size and other consumer settings. This stub keeps
   * only the path and the duration, and check looks at nothing else.
   */
  protected String batchDuration = "1000";

  public String getTransformationPath() {
    return transformationPath;
  }

  public String getBatchDuration() {
    return batchDuration;
  }

  /** Remarks: no sub-transformation, or a batch duration that is not a positive number. */
  @Override public void check( List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta,
                               RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info,
                               VariableSpace space, Repository repository, IMetaStore metaStore ) {
    if ( transformationPath == null || transformationPath.trim().isEmpty() ) {
      remarks.add( new CheckResult( CheckResultInterface.TYPE_RESULT_ERROR, "No transformation to run for each batch",
        stepMeta ) );
    }
    String duration = space == null ? batchDuration : space.environmentSubstitute( batchDuration );
    try {
      if ( Long.parseLong( duration ) <= 0 ) {
        throw new NumberFormatException( duration );
      }
    } catch ( NumberFormatException e ) {
      remarks.add( new CheckResult( CheckResultInterface.TYPE_RESULT_ERROR, "Batch duration is not a positive number: "
        + duration, stepMeta ) );
    }
  }
}
