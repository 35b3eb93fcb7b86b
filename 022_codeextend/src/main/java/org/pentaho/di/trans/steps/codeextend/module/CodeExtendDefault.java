/*
 * Generic extension module that declares each configured column as a string output field and, for
 * each object in the configured JSON array, fills the caller's row buffer from matching keys and
 * emits one row of those columns. getFields and putRow both build the field list from
 * meta.getCols() with each name trimmed, so the declared layout and the emitted layout match.
 * putRow uses the input row meta to find each column and clones its value into the new row.
 */
package org.pentaho.di.trans.steps.codeextend.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import net.sf.json.JSONArray;

import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.codeextend.CodeExtend;
import org.pentaho.di.trans.steps.codeextend.CodeExtendBase;

/**
 * 通用接口扩展模块
 */
public class CodeExtendDefault extends CodeExtendBase {

    @Override
    protected void init() {
        this.ku.logDebug("初始化插件");
    }

    @Override
    public void getFields(RowMetaInterface row, String originStepName, RowMetaInterface[] info, StepMeta nextStep,
                          VariableSpace space) throws Exception {
        // Each entry is trimmed, so " a ,b" gives the fields "a" and "b", all strings with
        // trimming on both sides.
        for (String col : this.meta.getCols()) {
            addField(row, col.trim(),
                    ValueMetaInterface.TYPE_STRING, ValueMetaInterface.TRIM_TYPE_BOTH, originStepName, col.trim());
        }
    }

    @Override
    public String getDefaultConfigInfo(TransMeta transMeta, String curStepName) throws Exception {
        // Builds a JSON template whose four keys (className, methodName, params, cols) hold
        // descriptions as values, then returns it pretty-printed; params and cols are
        // comma-separated, in order.
        JSONObject obj = new JSONObject();
        obj.put("className", "数据来源类");
        obj.put("methodName", "方法名称");
        obj.put("params", "方法参数,多个参数请按顺序逗号隔开.");
        obj.put("cols", "要返回的数据列,列名称需要和数据项列名称一致,多个列请按顺序逗号隔开.");
        return JSON.toJSONString(obj, true);
    }

    /**
     * No per-row work happens here; output rows are produced in putRow.
     */
    @Override
    protected void disposeRow(Object[] r) {

    }

    @Override
    protected void putRow(RowMetaInterface inputRowMeta, Object[] outputRowData) {
        try {

            String[] fieldName = this.meta.getCols();
            int[] fieldNrs = new int[fieldName.length];
            for (int i = 0; i < fieldNrs.length; i++) {
                // Position of each configured column in the input row, or -1 when the input lacks
                // it.
                fieldNrs[i] = inputRowMeta.indexOfValue(fieldName[i].trim());
            }
            RowMetaInterface outputRowMeta = new RowMeta();
            for (String col : fieldName) {
                addField(outputRowMeta, col.trim(),
                        ValueMetaInterface.TYPE_STRING, ValueMetaInterface.TRIM_TYPE_BOTH, "", col.trim());
            }
            JSONArray data = this.meta.getJsonArray();
            log.logDebug("获取数据:" + data.toString());
            for (int i = 0; i < data.size(); i++) {
                net.sf.json.JSONObject obj = data.getJSONObject(i);
                Set<String> keySet = obj.keySet();
                for (String key : keySet) {
                    //查找字段在输出字段中的位置
                    if (this.getFieldIndex(key) != -1) {
                        outputRowData[this.getFieldIndex(key)] = obj.getString(key);
                    }
                }
                Object[] rowData = new Object[fieldName.length];
                int index = 0;
                // Only columns found in the input are copied, packed from the front; e.g. cols
                // "a,b" with a missing and b at 3 give fieldNrs [-1,3] and rowData [copy of slot
                // 3, null].
                for (int j : fieldNrs) {
                    if (j >= 0 && j < inputRowMeta.size()) {
                        ValueMetaInterface valueMeta = inputRowMeta.getValueMeta(j);
                        rowData[index++] = valueMeta
                                .cloneValueData(
                                        outputRowData[j]);
                    } else if (super.log.isDetailed()) {
                        this.ku.logDetailed(
                                BaseMessages.getString(CodeExtend.PKG, "SelectValues.Log.MixingStreamWithDifferentFields"));
                    }
                }
                super.putRow(outputRowMeta, rowData);
            }
        } catch (Exception e) {
            // Any failure is logged, not rethrown, and the remaining array objects are skipped;
            // rows already emitted stay emitted.
            log.logError("解析数据异常：", e);
        }

    }

    @Override
    protected void end() {
        this.ku.logDebug("数据处理结束");
    }

    protected void setLog(Class<?> cls, Object o, LogChannelInterface log) throws Exception {
        // Calls the public setLog(LogChannelInterface) of cls on o through reflection, which
        // throws if no such method exists.
        cls.getMethod("setLog", LogChannelInterface.class).invoke(o, log);
    }
}
