package org.pentaho.di.trans.steps.codeextend;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

/**
 * Base of the CodeExtend modules: a module decides the fields the step adds and the rows it writes.
 * The step (or the meta, at design time) hands it the step, the settings and the log before use.
 */
public abstract class CodeExtendBase {

    /** The running step; null while the module only describes fields. */
    protected CodeExtend ku;

    protected CodeExtendMeta meta;

    protected LogChannelInterface log;

    private CodeExtendData data;

    void setUp(CodeExtend ku, CodeExtendMeta meta, CodeExtendData data, LogChannelInterface log) {
        this.ku = ku;
        this.meta = meta;
        this.data = data;
        this.log = log;
    }

    /** Called once when the step starts. */
    protected void init() {
    }

    /** Adds the module's fields to the row layout. */
    public void getFields(RowMetaInterface row, String originStepName, RowMetaInterface[] info, StepMeta nextStep,
                          VariableSpace space) throws Exception {
    }

    /** Template of the module's configuration. */
    public String getDefaultConfigInfo(TransMeta transMeta, String curStepName) throws Exception {
        return "{}";
    }

    /** Called for each input row before putRow. */
    protected void disposeRow(Object[] r) {
    }

    /** Writes a row to the step's output; modules override it to write rows of their own. */
    protected void putRow(RowMetaInterface rowMeta, Object[] row) throws KettleStepException {
        this.ku.putRow(rowMeta, row);
    }

    /** Called once after the last input row. */
    protected void end() {
    }

    protected void addField(RowMetaInterface row, String name, int type, int trimType, String origin,
                            String comment) {
        ValueMetaInterface v = new ValueMeta(name, type);
        v.setTrimType(trimType);
        v.setOrigin(origin);
        v.setComments(comment);
        row.addValueMeta(v);
    }

    /** Position of the field in the step's output layout, -1 if it has none. */
    protected int getFieldIndex(String name) {
        return this.data.outputRowMeta.indexOfValue(name);
    }
}
