/*
 * Holds the CodeExtend step's settings, a module name and a JSON configuration string, and saves
 * them as the XML tags "module" and "config". getModule turns the name into a class in the module
 * package and creates it by reflection. getFields and setDefault use such an instance without a
 * running step. getCols and getJsonArray parse the configuration again on every call. getStep and
 * getStepData create the step and its data object.
 */
package org.pentaho.di.trans.steps.codeextend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

/**
 * Settings of the CodeExtend step: the module (class CodeExtend + name in the module package, e.g.
 * "default" = CodeExtendDefault) and its configuration, a JSON object.
 */
@Step(id = "CodeExtend", name = "CodeExtend", description = "Code extension modules",
        categoryDescription = "Transform")
public class CodeExtendMeta extends BaseStepMeta implements StepMetaInterface {

    /**
     * The capitalized module name is appended to this prefix to form the class name.
     */
    private static final String MODULE_PACKAGE = "org.pentaho.di.trans.steps.codeextend.module.CodeExtend";

    private String moduleName;

    private String configInfo;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getConfigInfo() {
        return configInfo;
    }

    public void setConfigInfo(String configInfo) {
        this.configInfo = configInfo;
    }

    private JSONObject getConfig() {
        return JSON.parseObject(configInfo);
    }

    /** The configured output columns (the "cols" list, split on commas). */
    public String[] getCols() {
        String cols = getConfig().getString("cols");
        // For example, "a,b" gives ["a","b"]. Parts are not trimmed, so "a, b" gives "a" and " b".
        // A missing or empty value gives an empty array.
        return Const.isEmpty(cols) ? new String[0] : cols.split(",");
    }

    /**
     * Calls "methodName" of "className" with the "params" list (strings, split on commas) and reads its
     * result (JSON text, a collection or an array) as a JSON array.
     */
    public JSONArray getJsonArray() throws Exception {
        JSONObject config = getConfig();
        String params = config.getString("params");
        // Each comma-separated part is a String argument. For example, "x,y" requires a public
        // method with exactly two String parameters.
        Object[] args = Const.isEmpty(params) ? new Object[0] : params.split(",");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Class<?> cls = Class.forName(config.getString("className"));
        Method method = cls.getMethod(config.getString("methodName"), types);
        // A static method is called without an instance. Otherwise, a new instance is made through
        // the no-argument constructor on every call.
        Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
        // The returned value is converted by json-lib, which accepts JSON text, collections and
        // arrays.
        return JSONArray.fromObject(method.invoke(target, args));
    }

    /** A new instance of the configured module, set up for the step (null at design time). */
    public CodeExtendBase getModule(CodeExtend step, CodeExtendData data, LogChannelInterface log)
            throws Exception {
        // Only the first letter is capitalized. For example, "default" becomes "Default", which
        // loads ...module.CodeExtendDefault. An empty name makes substring throw.
        String name = moduleName.substring(0, 1).toUpperCase() + moduleName.substring(1);
        CodeExtendBase module = (CodeExtendBase) Class.forName(MODULE_PACKAGE + name).getDeclaredConstructor()
                .newInstance();
        // setUp is package-private, so only this package can give a module its step, settings,
        // data and log.
        module.setUp(step, this, data, log);
        return module;
    }

    @Override
    public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
                          VariableSpace space) throws KettleStepException {
        try {
            // A design-time module with no step or data adds its fields to inputRowMeta in place.
            // Any failure surfaces as a KettleStepException.
            getModule(null, null, log).getFields(inputRowMeta, name, info, nextStep, space);
        } catch (Exception e) {
            throw new KettleStepException(e);
        }
    }

    public void setDefault() {
        moduleName = "default";
        try {
            // The template comes from the default module, called with null arguments. If creating
            // it or the call fails, the configuration falls back to an empty JSON object.
            configInfo = getModule(null, null, log).getDefaultConfigInfo(null, null);
        } catch (Exception e) {
            configInfo = "{}";
        }
    }

    public String getXML() {
        StringBuilder retval = new StringBuilder(300);
        // The tag names must match the ones loadXML reads. Renaming one would lose the value in
        // saved transformations.
        retval.append("    ").append(XMLHandler.addTagValue("module", moduleName));
        retval.append("    ").append(XMLHandler.addTagValue("config", configInfo));
        return retval.toString();
    }

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters)
            throws KettleXMLException {
        // A tag that is missing from the step node leaves the field null.
        moduleName = XMLHandler.getTagValue(stepnode, "module");
        configInfo = XMLHandler.getTagValue(stepnode, "config");
    }

    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr,
                                 TransMeta transMeta, Trans trans) {
        return new CodeExtend(stepMeta, stepDataInterface, cnr, transMeta, trans);
    }

    public StepDataInterface getStepData() {
        return new CodeExtendData();
    }
}
