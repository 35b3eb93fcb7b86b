/*
 * Holds per-run state that TopazWSStep fills on the first row and reads on every later row: output
 * layout, input width, per-lookup conversion metadata, and resolved connection settings.
 */
package calritix.kettle.middlewareWS;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class TopazWSStepData extends BaseStepData implements StepDataInterface {

	public RowMetaInterface outputRowMeta;
	public int inputSize;
	public Object[] defaultObjects;
	public String[] dataFieldNames;
	public ValueMetaInterface[] conversionMeta;
	public String ip;
	public String port;
	public String user;
	public String pass;
	public String service;
	
}
