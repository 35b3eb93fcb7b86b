/*
 * Holds one record's nine string fields on top of the audit fields inherited from
 * AuditableParamPojo, with a plain getter and setter for each.
 */
package com.brabelor.mp.hsqs.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

public class SzjzHsqs extends AuditableParamPojo{
	/**
	 * Fixed serialization id: changing it stops previously serialized instances from
	 * deserializing.
	 */
	private static final long serialVersionUID = 7148247705363145029L;
	/**
	 * Leaves every field at its empty-string default.
	 */
	public SzjzHsqs() {
	}
	/**
	 * The nine field names match the first nine constants of SzjzHsqsColumnName. Each starts as ""
	 * rather than null, so a new object's getters return "" until a setter runs. Setters store
	 * whatever they receive, including null.
	 */
	private String c_PORT_CODE="";
	private String c_FEE_CODE="";
	private String c_IE_CODE="";
	private String c_DV_CLLJ="";
	private String c_CA_CODE="";
	private String c_TD_CHAN_CODE="";
	private String c_ADJUST_TYPE="";
	private String c_DS_CODE="";
	private String c_DESC="";

	public String getC_PORT_CODE() {
		return c_PORT_CODE;
	}
	public void setC_PORT_CODE(String c_PORT_CODE) {
		this.c_PORT_CODE = c_PORT_CODE;
	}
	public String getC_FEE_CODE() {
		return c_FEE_CODE;
	}
	public void setC_FEE_CODE(String c_FEE_CODE) {
		this.c_FEE_CODE = c_FEE_CODE;
	}
	public String getC_IE_CODE() {
		return c_IE_CODE;
	}
	public void setC_IE_CODE(String c_IE_CODE) {
		this.c_IE_CODE = c_IE_CODE;
	}
	public String getC_DV_CLLJ() {
		return c_DV_CLLJ;
	}
	public void setC_DV_CLLJ(String c_DV_CLLJ) {
		this.c_DV_CLLJ = c_DV_CLLJ;
	}
	public String getC_CA_CODE() {
		return c_CA_CODE;
	}
	public void setC_CA_CODE(String c_CA_CODE) {
		this.c_CA_CODE = c_CA_CODE;
	}
	public String getC_TD_CHAN_CODE() {
		return c_TD_CHAN_CODE;
	}
	public void setC_TD_CHAN_CODE(String c_TD_CHAN_CODE) {
		this.c_TD_CHAN_CODE = c_TD_CHAN_CODE;
	}
	public String getC_ADJUST_TYPE() {
		return c_ADJUST_TYPE;
	}
	public void setC_ADJUST_TYPE(String c_ADJUST_TYPE) {
		this.c_ADJUST_TYPE = c_ADJUST_TYPE;
	}
	public String getC_DS_CODE() {
		return c_DS_CODE;
	}
	public void setC_DS_CODE(String c_DS_CODE) {
		this.c_DS_CODE = c_DS_CODE;
	}
	public String getC_DESC() {
		return c_DESC;
	}
	public void setC_DESC(String c_DESC) {
		this.c_DESC = c_DESC;
	}

	
	


}
