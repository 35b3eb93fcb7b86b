package com.brabelor.fina.sc.kmchk.dao;

/**
 * Columns of T_F_SC_CHECK_PLAN by KMChk property name.
 */
public enum KMChkColumnName {
	id("C_IDEN"),
	c_PLAN_CODE("C_PLAN_CODE"),//方案代码
	c_PLAN_NAME("C_PLAN_NAME"),//方案名称
	c_PORT_CODE("C_PORT_CODE"),//组合代码
	c_DV_FUN("C_DV_FUN"),//方案功能
	c_DV_CHECKER("C_DV_CHECKER"),//核对方
	operator("C_CHECK_BY"),
	auditDate("C_CHECK_TIME"),
	modifier("C_UPDATE_BY"),
	modifyDate("C_UPDATE_TIME"),
	auditState("N_CHECK_STATE");

	private String value;

	KMChkColumnName(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
