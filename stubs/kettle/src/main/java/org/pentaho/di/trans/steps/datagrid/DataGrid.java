// Stand-in for the ETL host's data grid input: sends the grid's lines, typed, as rows.
package org.pentaho.di.trans.steps.datagrid;

import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/** Stand-in for the ETL host's data grid input: sends the grid's lines, typed, as rows. */
public class DataGrid extends BaseStep implements StepInterface {

  public DataGrid(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
    Trans trans) {
    super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
  }

  /**
   * Sends every grid line in this one call and then returns false, whereas the host's data grid
   * sends one line per call and returns true until the last line has been sent.
   */
  public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
    DataGridMeta meta = (DataGridMeta) smi;
    DataGridData data = (DataGridData) sdi;
    data.outputRowMeta = new RowMeta();
    meta.getFields(data.outputRowMeta, getStepname(), null, null, this, repository, metaStore);
    ValueMetaString text = new ValueMetaString("text");
    for (List<String> line : meta.getDataLines()) {
      Object[] row = new Object[data.outputRowMeta.size()];
      for (int i = 0; i < row.length && i < line.size(); i++) {
        ValueMetaInterface v = data.outputRowMeta.getValueMeta(i);
        row[i] = v.convertDataFromString(line.get(i), text, null, null, ValueMetaInterface.TRIM_TYPE_NONE);
      }
      putRow(data.outputRowMeta, row);
    }
    setOutputDone();
    return false;
  }
}
