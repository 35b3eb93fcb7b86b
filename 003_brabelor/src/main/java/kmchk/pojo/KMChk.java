/*
 * Holds a check plan's code, name, portfolio, function and checker as plain strings on the
 * auditable parameter base.
 */
package kmchk.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

/**
 * Account check plan (T_F_SC_CHECK_PLAN): the portfolio it checks, its function (FUN_CHECK or
 * FUN_MERGE) and its checker (CHECK_INTERIOR).
 */
public class KMChk extends AuditableParamPojo {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts as the empty string, so a getter returns "" rather than null until a
	 * setter is called with null.
	 */
	private String c_PLAN_CODE = "";//方案代码

	private String c_PLAN_NAME = "";//方案名称

	private String c_PORT_CODE = "";//组合代码

	private String c_DV_FUN = "";//方案功能

	private String c_DV_CHECKER = "";//核对方

	public String getC_PLAN_CODE() {
		return c_PLAN_CODE;
	}

	public void setC_PLAN_CODE(String c_PLAN_CODE) {
		this.c_PLAN_CODE = c_PLAN_CODE;
	}

	public String getC_PLAN_NAME() {
		return c_PLAN_NAME;
	}

	public void setC_PLAN_NAME(String c_PLAN_NAME) {
		this.c_PLAN_NAME = c_PLAN_NAME;
	}

	public String getC_PORT_CODE() {
		return c_PORT_CODE;
	}

	public void setC_PORT_CODE(String c_PORT_CODE) {
		this.c_PORT_CODE = c_PORT_CODE;
	}

	public String getC_DV_FUN() {
		return c_DV_FUN;
	}

	public void setC_DV_FUN(String c_DV_FUN) {
		this.c_DV_FUN = c_DV_FUN;
	}

	public String getC_DV_CHECKER() {
		return c_DV_CHECKER;
	}

	public void setC_DV_CHECKER(String c_DV_CHECKER) {
		this.c_DV_CHECKER = c_DV_CHECKER;
	}
}
