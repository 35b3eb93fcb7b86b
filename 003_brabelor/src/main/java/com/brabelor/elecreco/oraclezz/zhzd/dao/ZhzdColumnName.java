package com.brabelor.elecreco.oraclezz.zhzd.dao;

/**
 * Columns of T_V_D_GROUP_DETAIL by Zhzd property name. The group name and scene are the group's
 * (T_V_D_GROUP), not the detail table's, so they map to no column ("").
 */
public enum ZhzdColumnName {
    id("C_IDEN"),
    c_GROUP_CODE("C_GROUP_CODE"),//组织代码
    c_GROUP_NAME(""),
    c_DV_SCENE(""),
    c_S_CODE("C_S_CODE"),//源代码
    c_T_CODE("C_T_CODE"),//目标代码
    operator("C_CHECK_BY"),
    auditDate("C_CHECK_TIME"),
    modifier("C_UPDATE_BY"),
    modifyDate("C_UPDATE_TIME"),
    auditState("N_CHECK_STATE");

    private String value;

    private ZhzdColumnName(String value) {
	this.value = value;
    }

    public String toString() {
	return value;
    }
}
