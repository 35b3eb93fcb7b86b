package com.brabelor.fina.sc.kmchkmap.dao;

/**
 * Columns of T_F_SC_CHECK_MAP by KMChkMap property name.
 */
public enum KMChkMapColumnName {
	id("C_IDEN"),
	c_PLAN_CODE("C_PLAN_CODE"),//方案代码
	c_KM_CODE_IN("C_KM_CODE_IN"),//科目内核代码
	c_KM_CODE_EX("C_KM_CODE_EX"),//科目外核代码
	c_MAP_TYPE("C_MAP_TYPE"),//类型
	n_MAP_ORDER("N_MAP_ORDER"),//顺序
	c_DESC("C_DESC"),//描述
	operator("C_CHECK_BY"),
	auditDate("C_CHECK_TIME"),
	modifier("C_UPDATE_BY"),
	modifyDate("C_UPDATE_TIME"),
	auditState("N_CHECK_STATE");

	private String value;

	KMChkMapColumnName(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
