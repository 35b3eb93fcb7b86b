/*
 * Carries one row of the two-system comparison. Each getter returns its field and each setter
 * stores its value as given, with no check, rounding or computation. The three difference amounts
 * and the diff flag are not worked out from the amounts here, so they hold only what the code
 * filling the row sets. No field has an initializer, so strings and amounts read null and diff
 * reads 0 until set.
 */
package com.brabelor.elecreco.zwhd.vb.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

import java.math.BigDecimal;

/**
 * One reconciliation row: a subject of the new system (c_KM_CODE ...) beside the old system's
 * subject (c_KM_CODE2 ...), their amounts and differences; also a row of the subject ignore list
 * (c_KM_CODE, c_KM_CODE2, c_PORT_CODE).
 */
public class CwHd extends BasePojo {

	private static final long serialVersionUID = 1L;

	private String c_PORT_CODE;//组合代码
	private String c_PORT_NAME;//组合名称
	private String c_KM_CODE;//现系统科目代码
	private String c_KM_NAME;//现系统科目名称
	private String c_DC_CODE;//核算币种
	private String c_KM_CODE2;//原系统科目代码
	private String c_KM_NAME2;//原系统科目名称
	/**
	 * BigDecimal keeps decimal amounts exact, so 100.10 and 100.1 compare equal by compareTo,
	 * though equals tells them apart by scale; a null amount is never read as zero in this class.
	 */
	private BigDecimal n_AMOUNT;//现系统数量
	private BigDecimal n_PORT_MONEY;//现系统本位币金额
	private BigDecimal n_ORIG_MONEY;//现系统原币金额
	private BigDecimal n_AMOUNT2;//原系统数量
	private BigDecimal n_PORT_MONEY2;//原系统本位币金额
	private BigDecimal n_ORIG_MONEY2;//原系统原币金额
	/**
	 * Stored as set; nothing here recomputes it when n_AMOUNT or n_AMOUNT2 changes, so the two can
	 * fall out of step.
	 */
	private BigDecimal n_AMOUNT_DIFF;//数量差额
	private BigDecimal n_PORT_MONEY_DIFF;//本位币差额
	private BigDecimal n_ORIG_MONEY_DIFF;//原币差额
	private int diff;//1 = 两系统不一致

	public String getC_PORT_CODE() {
		return c_PORT_CODE;
	}

	public void setC_PORT_CODE(String c_PORT_CODE) {
		this.c_PORT_CODE = c_PORT_CODE;
	}

	public String getC_PORT_NAME() {
		return c_PORT_NAME;
	}

	public void setC_PORT_NAME(String c_PORT_NAME) {
		this.c_PORT_NAME = c_PORT_NAME;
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

	public String getC_DC_CODE() {
		return c_DC_CODE;
	}

	public void setC_DC_CODE(String c_DC_CODE) {
		this.c_DC_CODE = c_DC_CODE;
	}

	public String getC_KM_CODE2() {
		return c_KM_CODE2;
	}

	public void setC_KM_CODE2(String c_KM_CODE2) {
		this.c_KM_CODE2 = c_KM_CODE2;
	}

	public String getC_KM_NAME2() {
		return c_KM_NAME2;
	}

	public void setC_KM_NAME2(String c_KM_NAME2) {
		this.c_KM_NAME2 = c_KM_NAME2;
	}

	/**
	 * Returns the stored reference, so an unset quantity comes back null rather than zero.
	 */
	public BigDecimal getN_AMOUNT() {
		return n_AMOUNT;
	}

	public void setN_AMOUNT(BigDecimal n_AMOUNT) {
		this.n_AMOUNT = n_AMOUNT;
	}

	public BigDecimal getN_PORT_MONEY() {
		return n_PORT_MONEY;
	}

	public void setN_PORT_MONEY(BigDecimal n_PORT_MONEY) {
		this.n_PORT_MONEY = n_PORT_MONEY;
	}

	public BigDecimal getN_ORIG_MONEY() {
		return n_ORIG_MONEY;
	}

	public void setN_ORIG_MONEY(BigDecimal n_ORIG_MONEY) {
		this.n_ORIG_MONEY = n_ORIG_MONEY;
	}

	public BigDecimal getN_AMOUNT2() {
		return n_AMOUNT2;
	}

	public void setN_AMOUNT2(BigDecimal n_AMOUNT2) {
		this.n_AMOUNT2 = n_AMOUNT2;
	}

	public BigDecimal getN_PORT_MONEY2() {
		return n_PORT_MONEY2;
	}

	public void setN_PORT_MONEY2(BigDecimal n_PORT_MONEY2) {
		this.n_PORT_MONEY2 = n_PORT_MONEY2;
	}

	public BigDecimal getN_ORIG_MONEY2() {
		return n_ORIG_MONEY2;
	}

	public void setN_ORIG_MONEY2(BigDecimal n_ORIG_MONEY2) {
		this.n_ORIG_MONEY2 = n_ORIG_MONEY2;
	}

	public BigDecimal getN_AMOUNT_DIFF() {
		return n_AMOUNT_DIFF;
	}

	public void setN_AMOUNT_DIFF(BigDecimal n_AMOUNT_DIFF) {
		this.n_AMOUNT_DIFF = n_AMOUNT_DIFF;
	}

	public BigDecimal getN_PORT_MONEY_DIFF() {
		return n_PORT_MONEY_DIFF;
	}

	public void setN_PORT_MONEY_DIFF(BigDecimal n_PORT_MONEY_DIFF) {
		this.n_PORT_MONEY_DIFF = n_PORT_MONEY_DIFF;
	}

	public BigDecimal getN_ORIG_MONEY_DIFF() {
		return n_ORIG_MONEY_DIFF;
	}

	public void setN_ORIG_MONEY_DIFF(BigDecimal n_ORIG_MONEY_DIFF) {
		this.n_ORIG_MONEY_DIFF = n_ORIG_MONEY_DIFF;
	}

	public int getDiff() {
		return diff;
	}

	/**
	 * Stores any int; nothing here limits the flag to 0 and 1 or ties it to the difference fields.
	 */
	public void setDiff(int diff) {
		this.diff = diff;
	}

}
