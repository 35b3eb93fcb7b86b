/*
 * Holds one KMX record's string values, with audit parameters inherited from AuditableParamPojo.
 * Every field starts as an empty string, so a getter returns "" rather than null unless a setter
 * has stored null.
 */
package com.brabelor.fina.sc.kmx.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

public class KMX extends AuditableParamPojo {
	
	/**
	 * A fixed serial version keeps serialized instances readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = -169660141006602697L;
	
	private String c_PLAN_CODE = "";
	private String c_KM_CODE = "";
	private String c_KM_CODE_P = "";
	private String c_KM_NAME = "";
	private String c_DV_KM_CLS = "";
	private String c_DESC = "";
	

	public String getC_PLAN_CODE() {
		return c_PLAN_CODE;
	}
	public void setC_PLAN_CODE(String cPLANCODE) {
		c_PLAN_CODE = cPLANCODE;
	}
	public String getC_KM_CODE() {
		return c_KM_CODE;
	}
	public void setC_KM_CODE(String cKMCODE) {
		c_KM_CODE = cKMCODE;
	}
	public String getC_KM_NAME() {
		return c_KM_NAME;
	}
	public void setC_KM_NAME(String cKMNAME) {
		c_KM_NAME = cKMNAME;
	}
	public String getC_DV_KM_CLS() {
		return c_DV_KM_CLS;
	}
	public void setC_DV_KM_CLS(String cDVKMCLS) {
		c_DV_KM_CLS = cDVKMCLS;
	}
	public String getC_DESC() {
		return c_DESC;
	}
	public void setC_DESC(String cDESC) {
		c_DESC = cDESC;
	}
	public String getC_KM_CODE_P() {
		return c_KM_CODE_P;
	}
	public void setC_KM_CODE_P(String cKMCODEP) {
		c_KM_CODE_P = cKMCODEP;
	}

}
