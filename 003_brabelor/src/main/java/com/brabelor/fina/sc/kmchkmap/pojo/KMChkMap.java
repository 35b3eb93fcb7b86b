/*
 * Holds one account-code mapping row: a plan code, an internal and an external account code, a
 * mapping type, an order number and a description. Each field starts as "" or zero rather than
 * null, and the plain setters store whatever they are given, null included.
 */
package com.brabelor.fina.sc.kmchkmap.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

import java.math.BigDecimal;

public class KMChkMap extends AuditableParamPojo{

	private static final long serialVersionUID = -3746189885122801981L;

	private String c_PLAN_CODE="";//方案代码
	
	private String c_KM_CODE_IN="";//科目内核代码
	
	private String c_KM_CODE_EX="";//科目外核代码
	
	/**
	 * KMChkMapService sets this to OTM when a batch is inserted, whatever the caller supplied.
	 */
	private String c_MAP_TYPE="";//类型
	
	/**
	 * KMChkMapService replaces this on insert with the plan's current highest order plus one.
	 */
	private BigDecimal n_MAP_ORDER=BigDecimal.ZERO;//顺序
	
	private String c_DESC="";//描述

	public String getC_PLAN_CODE() {
		return this.c_PLAN_CODE;
	}

	public void setC_PLAN_CODE(String c_PLAN_CODE) {
		this.c_PLAN_CODE = c_PLAN_CODE;
	}

	public String getC_KM_CODE_IN() {
		return this.c_KM_CODE_IN;
	}

	public void setC_KM_CODE_IN(String c_KM_CODE_IN) {
		this.c_KM_CODE_IN = c_KM_CODE_IN;
	}

	public String getC_KM_CODE_EX() {
		return this.c_KM_CODE_EX;
	}

	public void setC_KM_CODE_EX(String c_KM_CODE_EX) {
		this.c_KM_CODE_EX = c_KM_CODE_EX;
	}

	public String getC_MAP_TYPE() {
		return this.c_MAP_TYPE;
	}

	public void setC_MAP_TYPE(String c_MAP_TYPE) {
		this.c_MAP_TYPE = c_MAP_TYPE;
	}

	public BigDecimal getN_MAP_ORDER() {
		return this.n_MAP_ORDER;
	}

	public void setN_MAP_ORDER(BigDecimal n_MAP_ORDER) {
		this.n_MAP_ORDER = n_MAP_ORDER;
	}

	public String getC_DESC() {
		return this.c_DESC;
	}

	public void setC_DESC(String c_DESC) {
		this.c_DESC = c_DESC;
	}

}
