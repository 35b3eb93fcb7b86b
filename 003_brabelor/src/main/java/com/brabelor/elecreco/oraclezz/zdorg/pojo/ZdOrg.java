/*
 * Bean for one row of the group tree. Its four text properties start as empty strings, not null,
 * and audit fields such as operator and auditState come from AuditableParamPojo. The property
 * names match ZdOrgColumnName's constants, which give their columns.
 */
package com.brabelor.elecreco.oraclezz.zdorg.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

/**
 * A group of the organisation tree (T_V_D_GROUP), the screen's data class; top-level groups have
 * the parent code [root].
 */
public class ZdOrg extends AuditableParamPojo {

    private static final long serialVersionUID = 1L;

    /**
     * Code that identifies the group; children store it in c_GROUP_CODE_P.
     */
    private String c_GROUP_CODE = "";

    /**
     * The parent's group code.
     */
    private String c_GROUP_CODE_P = "";

    private String c_GROUP_NAME = "";

    private String c_DV_SCENE = "";

    public String getC_GROUP_CODE() {
	return c_GROUP_CODE;
    }

    public void setC_GROUP_CODE(String c_GROUP_CODE) {
	this.c_GROUP_CODE = c_GROUP_CODE;
    }

    public String getC_GROUP_CODE_P() {
	return c_GROUP_CODE_P;
    }

    public void setC_GROUP_CODE_P(String c_GROUP_CODE_P) {
	this.c_GROUP_CODE_P = c_GROUP_CODE_P;
    }

    public String getC_GROUP_NAME() {
	return c_GROUP_NAME;
    }

    public void setC_GROUP_NAME(String c_GROUP_NAME) {
	this.c_GROUP_NAME = c_GROUP_NAME;
    }

    public String getC_DV_SCENE() {
	return c_DV_SCENE;
    }

    public void setC_DV_SCENE(String c_DV_SCENE) {
	this.c_DV_SCENE = c_DV_SCENE;
    }
}
