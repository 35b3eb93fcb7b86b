/*
 * Maps each mapping field name to its database column text, which toString returns; fSETID and
 * fJJDM share the column FJJDM, and the five audit-related constants map to the empty string.
 */
package com.brabelor.elecreco.kmmaping.dao;

/**
 * @description 枚举: KmMapingColumnName
 *
 */
public enum KmMapingColumnName {
	id("C_IDEN"),
	fACCTCODE("FACCTCODE"),
	fACCTNAME("FACCTNAME"),
	fACCTATTR("FACCTATTR"),
	
	fAcctParent("FACCTPARENT"),
	fCURCODE("FCURCODE"),
	fSETID("FJJDM"),
	
	fJJDM("FJJDM"),
	fYEAR("FYEAR"),
	
	c_PLAN_CODE("C_PLAN_CODE"),
	c_KM_CODE("C_KM_CODE"),
	c_KM_NAME("C_KM_NAME"),
	c_DV_KM_CLS("C_DV_KM_CLS"),
	c_DTA_CODE("C_DTA_CODE"),
	c_DV_ISSUE_MODE("C_DV_ISSUE_MODE"),
	
	c_DV_VAR_DUR("C_DV_VAR_DUR"),
	c_DV_INVEST_CLS("C_DV_INVEST_CLS"),
	
	c_DAI_CODE("C_DAI_CODE"),
	c_CA_CODE("C_CA_CODE"),
	c_SEC_CODE("C_SEC_CODE"),
	c_FEE_CODE("C_FEE_CODE"),
	c_NET_CODE("C_NET_CODE"),
	c_MKT_CODE("C_MKT_CODE"),
	
	c_SEC_VAR_CODE("C_SEC_VAR_CODE"),
	c_DV_ACC_TYPE("C_DV_ACC_TYPE"),
	
	c_DC_CODE("C_DC_CODE"),
	c_DV_FEE_TYPE("C_DV_FEE_TYPE"),
	c_DS_CODE("C_DS_CODE"),
	c_TD_CHAN_CODE("C_TD_CHAN_CODE"),
	c_DV_JD_WAY("C_DV_JD_WAY"),
	
	operator(""),
	auditDate(""),
	modifier(""),
	modifyDate(""),
	auditState(""); 
	
	
	@Override
	public String toString() {
		// Returns the column text rather than the constant name, so string concatenation yields
		// the column.
		return value.toString();
	}

	private String value;

	KmMapingColumnName(String value) {
		this.value = value;
	}

}
