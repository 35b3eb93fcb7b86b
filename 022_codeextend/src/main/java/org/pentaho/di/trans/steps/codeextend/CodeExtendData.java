/*
 * Step runtime data that holds one public field, the row metadata describing the step's output
 * rows.
 */
package org.pentaho.di.trans.steps.codeextend;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class CodeExtendData extends BaseStepData implements StepDataInterface {

    public RowMetaInterface outputRowMeta;

}
