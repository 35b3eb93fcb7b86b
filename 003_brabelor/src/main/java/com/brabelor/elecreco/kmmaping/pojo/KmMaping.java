/*
 * Carries one md_km_map row between KmMapingSqlBuilder's statements and their callers, and extends
 * AuditableParamPojo. Each String field starts as an empty string and fYEAR starts as 0, so a
 * value that was never set binds as empty text or zero rather than null. Accessors keep each
 * field's own capitalisation, as in getfACCTCODE and getC_KM_CODE. Each accessor only reads or
 * replaces its field.
 */
package com.brabelor.elecreco.kmmaping.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

public class KmMaping extends AuditableParamPojo {

	public String getfCURCODE() {
		return fCURCODE;
	}

	public void setfCURCODE(String fCURCODE) {
		this.fCURCODE = fCURCODE;
	}

	/**
	 * Bound to facctcode. With fYEAR and fJJDM it forms the triple that getDeleteKmMapbSQL deletes
	 * by.
	 */
	private String fACCTCODE = "";

	private String fACCTNAME = "";

	/**
	 * Matches FCURCODE, which the query selects but neither the insert nor the update writes.
	 */
	private String fCURCODE ="";
	/**
	 * Not among the builder's md_km_map columns. It matches the fsetid parameter of
	 * getOldKmCodeSql.
	 */
	private String fSETID = "";

	/**
	 * A primitive int, so an unset year binds as 0 to fyear.
	 */
	private int fYEAR = 0;

	public int getfYEAR() {
		return fYEAR;
	}

	public void setfYEAR(int fYEAR) {
		this.fYEAR = fYEAR;
	}

	public String getfSETID() {
		return fSETID;
	}

	public void setfSETID(String fSETID) {
		this.fSETID = fSETID;
	}

	public String getfAcctParent() {
		return fAcctParent;
	}

	public void setfAcctParent(String fAcctParent) {
		this.fAcctParent = fAcctParent;
	}

	/**
	 * Matches FACCTPARENT, which, like FCURCODE, only the query reads.
	 */
	private String fAcctParent = "";

	private String fACCTATTR = "";

	/**
	 * Bound to fjjdm, the column the PORT_CODE filter compares.
	 */
	private String fJJDM = "";

	/**
	 * Paired with c_plan_code, it joins the row to t_f_sc_km in the query.
	 */
	private String c_KM_CODE = "";

	private String c_KM_NAME = "";

	private String c_DV_KM_CLS = "";

	/**
	 * This field, the next three, and c_DV_ACC_TYPE, c_DV_FEE_TYPE and c_DV_JD_WAY are the seven
	 * columns getSetOtherInfoSQL overwrites from t_f_sc_km.
	 */
	private String c_DTA_CODE = "";

	private String c_DV_ISSUE_MODE = "";

	private String c_DV_VAR_DUR = "";

	private String c_DV_INVEST_CLS = "";

	private String c_DAI_CODE = "";

	private String c_CA_CODE = "";

	private String c_SEC_CODE = "";

	private String c_FEE_CODE = "";

	private String c_NET_CODE = "";

	private String c_MKT_CODE = "";

	private String c_SEC_VAR_CODE = "";

	private String c_DV_ACC_TYPE = "";

	private String c_DC_CODE = "";

	private String c_DV_FEE_TYPE = "";

	private String c_DS_CODE = "";

	private String c_TD_CHAN_CODE = "";

	private String c_DV_JD_WAY = "";

	public String getfACCTCODE() {
		return fACCTCODE;
	}

	public void setfACCTCODE(String fACCTCODE) {
		this.fACCTCODE = fACCTCODE;
	}

	public String getfACCTNAME() {
		return fACCTNAME;
	}

	public void setfACCTNAME(String fACCTNAME) {
		this.fACCTNAME = fACCTNAME;
	}

	public String getfACCTATTR() {
		return fACCTATTR;
	}

	public void setfACCTATTR(String fACCTATTR) {
		this.fACCTATTR = fACCTATTR;
	}

	public String getfJJDM() {
		return fJJDM;
	}

	public void setfJJDM(String fJJDM) {
		this.fJJDM = fJJDM;
	}

	public String getC_KM_CODE() {
		return c_KM_CODE;
	}

	public void setC_KM_CODE(String c_KM_CODE) {
		this.c_KM_CODE = c_KM_CODE;
	}

	public String getC_KM_NAME() {
		return c_KM_NAME;
	}

	public void setC_KM_NAME(String c_KM_NAME) {
		this.c_KM_NAME = c_KM_NAME;
	}

	public String getC_DV_KM_CLS() {
		return c_DV_KM_CLS;
	}

	public void setC_DV_KM_CLS(String c_DV_KM_CLS) {
		this.c_DV_KM_CLS = c_DV_KM_CLS;
	}

	public String getC_DTA_CODE() {
		return c_DTA_CODE;
	}

	public void setC_DTA_CODE(String c_DTA_CODE) {
		this.c_DTA_CODE = c_DTA_CODE;
	}

	public String getC_DV_ISSUE_MODE() {
		return c_DV_ISSUE_MODE;
	}

	public void setC_DV_ISSUE_MODE(String c_DV_ISSUE_MODE) {
		this.c_DV_ISSUE_MODE = c_DV_ISSUE_MODE;
	}

	public String getC_DV_VAR_DUR() {
		return c_DV_VAR_DUR;
	}

	public void setC_DV_VAR_DUR(String c_DV_VAR_DUR) {
		this.c_DV_VAR_DUR = c_DV_VAR_DUR;
	}

	public String getC_DV_INVEST_CLS() {
		return c_DV_INVEST_CLS;
	}

	public void setC_DV_INVEST_CLS(String c_DV_INVEST_CLS) {
		this.c_DV_INVEST_CLS = c_DV_INVEST_CLS;
	}

	public String getC_DAI_CODE() {
		return c_DAI_CODE;
	}

	public void setC_DAI_CODE(String c_DAI_CODE) {
		this.c_DAI_CODE = c_DAI_CODE;
	}

	public String getC_CA_CODE() {
		return c_CA_CODE;
	}

	public void setC_CA_CODE(String c_CA_CODE) {
		this.c_CA_CODE = c_CA_CODE;
	}

	public String getC_SEC_CODE() {
		return c_SEC_CODE;
	}

	public void setC_SEC_CODE(String c_SEC_CODE) {
		this.c_SEC_CODE = c_SEC_CODE;
	}

	public String getC_FEE_CODE() {
		return c_FEE_CODE;
	}

	public void setC_FEE_CODE(String c_FEE_CODE) {
		this.c_FEE_CODE = c_FEE_CODE;
	}

	public String getC_NET_CODE() {
		return c_NET_CODE;
	}

	public void setC_NET_CODE(String c_NET_CODE) {
		this.c_NET_CODE = c_NET_CODE;
	}

	public String getC_MKT_CODE() {
		return c_MKT_CODE;
	}

	public void setC_MKT_CODE(String c_MKT_CODE) {
		this.c_MKT_CODE = c_MKT_CODE;
	}

	public String getC_SEC_VAR_CODE() {
		return c_SEC_VAR_CODE;
	}

	public void setC_SEC_VAR_CODE(String c_SEC_VAR_CODE) {
		this.c_SEC_VAR_CODE = c_SEC_VAR_CODE;
	}

	public String getC_DV_ACC_TYPE() {
		return c_DV_ACC_TYPE;
	}

	public void setC_DV_ACC_TYPE(String c_DV_ACC_TYPE) {
		this.c_DV_ACC_TYPE = c_DV_ACC_TYPE;
	}

	public String getC_DC_CODE() {
		return c_DC_CODE;
	}

	public void setC_DC_CODE(String c_DC_CODE) {
		this.c_DC_CODE = c_DC_CODE;
	}

	public String getC_DV_FEE_TYPE() {
		return c_DV_FEE_TYPE;
	}

	public void setC_DV_FEE_TYPE(String c_DV_FEE_TYPE) {
		this.c_DV_FEE_TYPE = c_DV_FEE_TYPE;
	}

	public String getC_DS_CODE() {
		return c_DS_CODE;
	}

	public void setC_DS_CODE(String c_DS_CODE) {
		this.c_DS_CODE = c_DS_CODE;
	}

	public String getC_TD_CHAN_CODE() {
		return c_TD_CHAN_CODE;
	}

	public void setC_TD_CHAN_CODE(String c_TD_CHAN_CODE) {
		this.c_TD_CHAN_CODE = c_TD_CHAN_CODE;
	}

	public String getC_DV_JD_WAY() {
		return c_DV_JD_WAY;
	}

	public void setC_DV_JD_WAY(String c_DV_JD_WAY) {
		this.c_DV_JD_WAY = c_DV_JD_WAY;
	}

	/**
	 * Pins serialVersionUID, so adding or reordering fields here does not by itself change the
	 * value Java serialization compares.
	 */
	private static final long serialVersionUID = 7148247705363145029L;
}
