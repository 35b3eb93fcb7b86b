package com.brabelor.elecreco.oraclezz.zzywgl.dao;

/**
 * Columns of T_V_BI_PORT_REAL by Zzywgl property name; the two names (ZzywToView) come from the
 * joined portfolio and item tables.
 */
public enum ZzywglColumnName {
    id("C_IDEN"),
    c_DVA_ITEM_CODE("C_DVA_ITEM_CODE"),//组合代码
    c_PORT_CODE("C_PORT_CODE"),//组织业务代码
    c_PORT_NAME("C_PORT_NAME"),
    c_DVA_ITEM_NAME("C_DVA_ITEM_NAME"),
    operator("C_CHECK_BY"),
    auditDate("C_CHECK_TIME"),
    modifier("C_UPDATE_BY"),
    modifyDate("C_UPDATE_TIME"),
    auditState("N_CHECK_STATE");

    private String value;

    ZzywglColumnName(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
