/*
 * Maps each constant to a database column name. toString returns that column name, so string
 * concatenation yields the column text rather than the constant's name.
 */
package com.brabelor.mp.hsqs.dao;

public enum SzjzHsqsColumnName {
	c_PORT_CODE("C_PORT_CODE"), 
	c_ADJUST_TYPE("C_ADJUST_TYPE"), 
	c_FEE_CODE("C_FEE_CODE"), 
	c_CA_CODE("C_CA_CODE"), 
	c_IE_CODE("C_IE_CODE"), 
	c_TD_CHAN_CODE("C_TD_CHAN_CODE"), 
	c_DS_CODE("C_DS_CODE"), 
	c_DESC("C_DESC"), 
	c_DV_CLLJ("C_DV_CLLJ"),
	id("C_IDEN"),
	operator("C_CHECK_BY"),
	auditDate("C_CHECK_TIME"),
	modifier("C_UPDATE_BY"),
	modifyDate("C_UPDATE_TIME"),
	auditState("N_CHECK_STATE");

	private String value;

	private SzjzHsqsColumnName(String value) {
		this.value = value;
	}

	public String toString() {
		return value.toString();
	}
}
