/*
 * Records which result a plan was given on which day, as strings on the auditable parameter base.
 */
package kmchkaffirm.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

/**
 * Confirmation of a plan's check result on a day (T_F_SC_CHECK_AFFIRM).
 */
public class KmChkAffirm extends AuditableParamPojo {

	private static final long serialVersionUID = 1L;

	private String c_PLAN_CODE = "";//方案代码

	/**
	 * Held as text, not a date; like the other fields it starts as the empty string rather than
	 * null.
	 */
	private String d_AFFIRM = "";//确认日期 yyyy-MM-dd

	private String c_DV_RESULT = "";//核对结果

	public String getC_PLAN_CODE() {
		return c_PLAN_CODE;
	}

	public void setC_PLAN_CODE(String c_PLAN_CODE) {
		this.c_PLAN_CODE = c_PLAN_CODE;
	}

	public String getD_AFFIRM() {
		return d_AFFIRM;
	}

	public void setD_AFFIRM(String d_AFFIRM) {
		this.d_AFFIRM = d_AFFIRM;
	}

	public String getC_DV_RESULT() {
		return c_DV_RESULT;
	}

	public void setC_DV_RESULT(String c_DV_RESULT) {
		this.c_DV_RESULT = c_DV_RESULT;
	}
}
