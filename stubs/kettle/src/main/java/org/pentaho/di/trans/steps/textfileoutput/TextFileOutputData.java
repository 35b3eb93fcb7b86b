// Stand-in for the ETL host's text file output run-time data: layout, field indexes and the open file.
package org.pentaho.di.trans.steps.textfileoutput;

import java.io.OutputStream;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

/** Stand-in for the ETL host's text file output run-time data: layout, field indexes and the open file. */
public class TextFileOutputData extends BaseStepData implements StepDataInterface {
  public RowMetaInterface outputRowMeta;
  public int[] fieldnrs;
  public OutputStream writer;
  public String filename;
}
