/*
 * Maps each group property to its T_V_D_GROUP column name. toString returns the column name, so a
 * constant used as a string gives the column.
 */
package com.brabelor.elecreco.oraclezz.zdorg.dao;

/**
 * Columns of T_V_D_GROUP by group property name.
 */
public enum ZdOrgColumnName {
    id("C_IDEN"),
    c_GROUP_CODE("C_GROUP_CODE"),//组织代码
    c_GROUP_CODE_P("C_GROUP_CODE_P"),//上级组织代码，顶级为[root]
    c_GROUP_NAME("C_GROUP_NAME"),//组织名称
    c_DV_SCENE("C_DV_SCENE"),//场景
    operator("C_CHECK_BY"),
    auditDate("C_CHECK_TIME"),
    modifier("C_UPDATE_BY"),
    modifyDate("C_UPDATE_TIME"),
    auditState("N_CHECK_STATE");

    /**
     * Column name returned by toString.
     */
    private String value;

    private ZdOrgColumnName(String value) {
	this.value = value;
    }

    public String toString() {
	return value;
    }
}
