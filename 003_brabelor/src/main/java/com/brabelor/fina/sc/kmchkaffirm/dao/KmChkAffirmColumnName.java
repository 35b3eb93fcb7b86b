package com.brabelor.fina.sc.kmchkaffirm.dao;

/**
 * Columns of T_F_SC_CHECK_AFFIRM by KmChkAffirm property name.
 */
public enum KmChkAffirmColumnName {
	id("C_IDEN"),
	c_PLAN_CODE("C_PLAN_CODE"),//方案代码
	d_AFFIRM("D_AFFIRM"),//确认日期
	c_DV_RESULT("C_DV_RESULT"),//核对结果
	operator("C_CHECK_BY"),
	auditDate("C_CHECK_TIME"),
	modifier("C_UPDATE_BY"),
	modifyDate("C_UPDATE_TIME"),
	auditState("N_CHECK_STATE");

	private String value;

	KmChkAffirmColumnName(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
