// Stand-in for the host's text file input run-time data: the layout of the rows sent on.
package org.pentaho.di.trans.steps.fileinput.text;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class TextFileInputData extends BaseStepData implements StepDataInterface {
  public RowMetaInterface outputRowMeta;
}
