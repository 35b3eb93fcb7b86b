/*
 * Transformation step that delegates each row to a module chosen by its settings. init loads the
 * module through the meta and calls the module's init. On the first row, the output layout is
 * built from the input layout plus the module's fields. Every row then goes through disposeRow and
 * then the module's putRow, resized to that layout. When input runs out, the module's end runs
 * before the output is closed.
 */
package org.pentaho.di.trans.steps.codeextend;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Step that hands each input row to the configured module (see CodeExtendBase), with the output row
 * layout and the row resized to it.
 */
public class CodeExtend extends BaseStep implements StepInterface {
    public static Class<?> PKG = CodeExtendMeta.class;

    private CodeExtendMeta meta;
    private CodeExtendData data;
    private CodeExtendBase module;

    public CodeExtend(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
                      Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
        meta = (CodeExtendMeta) smi;
        data = (CodeExtendData) sdi;
        // If the base init fails, no module is loaded, so the step reports failure before any
        // module code runs.
        if (!super.init(smi, sdi)) {
            return false;
        }
        try {
            module = meta.getModule(this, data, log);
        } catch (Exception e) {
            logError("Module " + meta.getModuleName() + " not found", e);
            return false;
        }
        module.init();
        return true;
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        Object[] r = getRow();
        if (r == null) {
            // end runs before setOutputDone, so rows a module writes from end still go downstream.
            module.end();
            setOutputDone();
            return false;
        }
        if (first) {
            first = false;
            // The clone keeps the input layout unchanged. A fresh module instance, made by the
            // meta's getFields, adds its fields to the copy.
            data.outputRowMeta = getInputRowMeta().clone();
            meta.getFields(data.outputRowMeta, getStepname(), null, null, this);
        }
        // disposeRow sees the row at its input width, before it is resized.
        module.disposeRow(r);
        // The row is grown to the output width. For example, 3 input fields plus 2 module fields
        // give 5 slots, and the new slots start as null.
        module.putRow(data.outputRowMeta, RowDataUtil.resizeArray(r, data.outputRowMeta.size()));
        return true;
    }
}
