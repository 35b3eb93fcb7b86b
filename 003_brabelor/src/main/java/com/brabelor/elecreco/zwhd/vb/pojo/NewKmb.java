/*
 * Holds one new-system subject as thirteen string fields with plain accessors. Each getter returns
 * and each setter stores its value unchanged, with no trimming, validation or lookup against the
 * plan or the parent subject.
 */
package com.brabelor.elecreco.zwhd.vb.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

/**
 * A new-system subject of a check plan (t_f_sc_km), the target of a subject mapping.
 */
public class NewKmb extends BasePojo {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts as the empty string, so an unfilled subject reads "" rather than null; a
	 * setter given null still stores null.
	 */
	private String c_KM_CODE = "";//科目代码
	private String c_KM_NAME = "";//科目名称
	/**
	 * Kept as free text beside c_KM_CODE: nothing here checks that the parent exists or that it
	 * differs from the subject itself.
	 */
	private String c_KM_CODE_P = "";//上级科目代码
	private String c_PLAN_CODE = "";//方案代码
	/**
	 * This and the other c_DV_ fields hold code values as strings; this class enforces no set of
	 * allowed values.
	 */
	private String c_DV_KM_CLS = "";//科目类别
	private String c_DTA_CODE = "";//核算类型
	private String c_DV_ISSUE_MODE = "";//发行方式
	private String c_DV_VAR_DUR = "";//品种期限
	private String c_DV_INVEST_CLS = "";//投资分类
	private String c_DV_ACC_TYPE = "";//账户类型
	private String c_DV_FEE_TYPE = "";//费用类型
	private String c_DV_JD_WAY = "";//借贷方向
	/**
	 * Free text like the rest; nothing here compares it with any other currency field.
	 */
	private String c_DC_CODE = "";//币种

	public String getC_KM_CODE() {
		return c_KM_CODE;
	}

	/**
	 * Stores the argument untrimmed, so ' 1002' and '1002' remain two different codes.
	 */
	public void setC_KM_CODE(String c_KM_CODE) {
		this.c_KM_CODE = c_KM_CODE;
	}

	public String getC_KM_NAME() {
		return c_KM_NAME;
	}

	public void setC_KM_NAME(String c_KM_NAME) {
		this.c_KM_NAME = c_KM_NAME;
	}

	public String getC_KM_CODE_P() {
		return c_KM_CODE_P;
	}

	public void setC_KM_CODE_P(String c_KM_CODE_P) {
		this.c_KM_CODE_P = c_KM_CODE_P;
	}

	public String getC_PLAN_CODE() {
		return c_PLAN_CODE;
	}

	public void setC_PLAN_CODE(String c_PLAN_CODE) {
		this.c_PLAN_CODE = c_PLAN_CODE;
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

	public String getC_DV_ACC_TYPE() {
		return c_DV_ACC_TYPE;
	}

	public void setC_DV_ACC_TYPE(String c_DV_ACC_TYPE) {
		this.c_DV_ACC_TYPE = c_DV_ACC_TYPE;
	}

	public String getC_DV_FEE_TYPE() {
		return c_DV_FEE_TYPE;
	}

	public void setC_DV_FEE_TYPE(String c_DV_FEE_TYPE) {
		this.c_DV_FEE_TYPE = c_DV_FEE_TYPE;
	}

	public String getC_DV_JD_WAY() {
		return c_DV_JD_WAY;
	}

	public void setC_DV_JD_WAY(String c_DV_JD_WAY) {
		this.c_DV_JD_WAY = c_DV_JD_WAY;
	}

	public String getC_DC_CODE() {
		return c_DC_CODE;
	}

	public void setC_DC_CODE(String c_DC_CODE) {
		this.c_DC_CODE = c_DC_CODE;
	}

}
