/*
 * Serializable parameter bean that carries five string codes for one record: a group code, a group
 * name, a scene code and two further codes. Every field starts as an empty string, so each getter
 * returns "" rather than null until its setter runs; the setters store whatever they are given,
 * including null. The auditing behaviour comes from AuditableParamPojo.
 */
package com.brabelor.elecreco.oraclezz.zhzd.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

public class Zhzd extends AuditableParamPojo {

    private static final long serialVersionUID = 1L;

    private String c_GROUP_CODE = "";

    private String c_GROUP_NAME = "";

    private String c_DV_SCENE = "";

    private String c_S_CODE = "";

    private String c_T_CODE = "";
    
    public String getC_GROUP_CODE() {
        return c_GROUP_CODE;
    }    

    public void setC_GROUP_CODE(String cGROUPCODE) {
        c_GROUP_CODE = cGROUPCODE;
    }
    
    public String getC_S_CODE() {
        return c_S_CODE;
    }    

    public void setC_S_CODE(String cSCODE) {
        c_S_CODE = cSCODE;
    }
    
    public String getC_T_CODE() {
        return c_T_CODE;
    }    

    public void setC_T_CODE(String cTCODE) {
        c_T_CODE = cTCODE;
    }

    public String getC_DV_SCENE() {
        return c_DV_SCENE;
    }    

    public void setC_DV_SCENE(String c_DV_SCENE) {
        this.c_DV_SCENE = c_DV_SCENE;
    }    

    public String getC_GROUP_NAME() {
        return c_GROUP_NAME;
    }    

    public void setC_GROUP_NAME(String c_GROUP_NAME) {
        this.c_GROUP_NAME = c_GROUP_NAME;
    }
}
