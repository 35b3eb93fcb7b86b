/*
 * Names the column of each plan property; toString gives the column text, so operator yields
 * C_CHECK_BY, not its constant name.
 */
package com.brabelor.fina.sc.kmxplan.dao;

/**
 * Columns of T_F_SC_KM_EX_PLAN by property name.
 */
public enum KmxPlanColumnName {
	id("C_IDEN"),
	c_PLAN_CODE("C_PLAN_CODE"),
	c_PLAN_NAME("C_PLAN_NAME"),
	c_DESC("C_DESC"),
	operator("C_CHECK_BY"),
	auditDate("C_CHECK_TIME"),
	modifier("C_UPDATE_BY"),
	modifyDate("C_UPDATE_TIME"),
	auditState("N_CHECK_STATE");

	private String value;

	KmxPlanColumnName(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
