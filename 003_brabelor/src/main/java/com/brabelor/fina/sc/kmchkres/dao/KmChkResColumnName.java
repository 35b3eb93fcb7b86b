/*
 * Maps each field of the check-result data to its column name. toString returns that name rather
 * than the constant's own name, so string concatenation and String.valueOf yield the column text.
 */
package com.brabelor.fina.sc.kmchkres.dao;

public enum KmChkResColumnName {
	c_PLAN_CODE("C_PLAN_CODE"),//方案代码
	d_CHECK("D_CHECK"),//检查日期
	c_PORT_CODE("C_PORT_CODE"),//组合代码
	c_KM_CODE_IN("C_KM_CODE_IN"),//内核科目代码
	c_KM_NAME_IN("C_KM_NAME_IN"),//内核科目名称
	c_KM_CODE_EX("C_KM_CODE_EX"),//外核科目代码
	c_KM_NAME_EX("C_KM_NAME_EX"),//外核科目名称
	c_MAP_TYPE("C_MAP_TYPE"),//对照类型
	n_MONEY_IN("N_MONEY_IN"),//内核余额
	n_MONEY_IN_J("N_MONEY_IN_J"),
	n_MONEY_IN_D("N_MONEY_IN_D"),
	n_DEBIT_IN("N_DEBIT_IN"),//内核借方金额
	n_CREDIT_IN("N_CREDIT_IN"),//内核贷方金额
	n_MONEY_EX("N_MONEY_EX"),//外核余额
	n_DEBIT_EX("N_DEBIT_EX"),//外核借方金额
	n_CREDIT_EX("N_CREDIT_EX"),//外核贷方金额
	n_DIFF_CREDIT("N_DIFF_CREDIT"),//贷方差额
	n_DIFF_DEBIT("N_DIFF_DEBIT"),//借方差额
	n_DIFF_MONEY("N_DIFF_MONEY"),//余额差额
	c_DV_RESULT("C_DV_RESULT"),//核对结果
	/**
	 * The last three constants differ from their text: childCode gives NodeCode, parentCode gives
	 * ParentCode and id gives C_IDEN.
	 */
	childCode("NodeCode"),
	parentCode("ParentCode"),
	id("C_IDEN");
	
	private String value;
	
	@Override
	public String toString() {
		return this.value.toString();
	}
	
	KmChkResColumnName(String value) {
		this.value = value;
	}
}
