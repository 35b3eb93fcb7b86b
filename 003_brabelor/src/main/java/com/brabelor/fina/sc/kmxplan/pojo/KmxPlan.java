/*
 * Holds a plan's code, name and description with plain accessors that store and return values
 * unchanged.
 */
package com.brabelor.fina.sc.kmxplan.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

/**
 * External subject plan (T_F_SC_KM_EX_PLAN); its subjects (KMX) carry the same plan code.
 */
public class KmxPlan extends AuditableParamPojo {

	private static final long serialVersionUID = 1L;

	/**
	 * Each field starts as the empty string, so a new plan reads "" rather than null; a setter
	 * still stores null if given it.
	 */
	private String c_PLAN_CODE = "";//方案代码

	private String c_PLAN_NAME = "";//方案名称

	private String c_DESC = "";//描述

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

	public String getC_DESC() {
		return c_DESC;
	}

	public void setC_DESC(String c_DESC) {
		this.c_DESC = c_DESC;
	}
}
