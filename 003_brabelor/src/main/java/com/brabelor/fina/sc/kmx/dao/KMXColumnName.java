/*
 * Maps each property name to its column; TableSqlBuilder finds a constant by property name with
 * Enum.valueOf, so an unknown name throws IllegalArgumentException.
 */
package com.brabelor.fina.sc.kmx.dao;

/**
 * Columns of T_F_SC_KM_EX by property name.
 */
public enum KMXColumnName {
	id("C_IDEN"),
	c_PLAN_CODE("C_PLAN_CODE"),
	c_KM_CODE("C_KM_CODE"),
	c_KM_CODE_P("C_KM_CODE_P"),
	c_KM_NAME("C_KM_NAME"),
	c_DV_KM_CLS("C_DV_KM_CLS"),
	c_DESC("C_DESC"),
	operator("C_CHECK_BY"),
	auditDate("C_CHECK_TIME"),
	modifier("C_UPDATE_BY"),
	modifyDate("C_UPDATE_TIME"),
	auditState("N_CHECK_STATE");

	private String value;

	KMXColumnName(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
