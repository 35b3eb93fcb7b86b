// Stand-in for the core-clearing system's check-result row: AccChek answers with it, 003 stores and shows it.
package kmchkres.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

import java.math.BigDecimal;

/**
 * One row of an account check result (T_F_SC_CHECK_RESULT) or of the result tree built from it: internal
 * (core) and external amounts of a mapped subject and their differences.
 */
public class KmChkRes extends BasePojo {

	private static final long serialVersionUID = 1L;

	private String c_PLAN_CODE;//方案代码
	private String d_CHECK;//核对日期 yyyy-MM-dd
	private String c_PORT_CODE;//组合代码
	private String c_KM_CODE_IN;//内核科目代码
	private String c_KM_NAME_IN;//内核科目名称
	private String c_KM_CODE_EX;//外核科目代码
	private String c_KM_NAME_EX;//外核科目名称
	private String c_MAP_TYPE;//对照类型
	private BigDecimal n_MONEY_IN;//内核余额
	private BigDecimal n_MONEY_IN_J;//内核借方科目余额
	private BigDecimal n_MONEY_IN_D;//内核贷方科目余额
	private BigDecimal n_DEBIT_IN;//内核借方金额
	private BigDecimal n_CREDIT_IN;//内核贷方金额
	private BigDecimal n_MONEY_EX;//外核余额
	private BigDecimal n_DEBIT_EX;//外核借方金额
	private BigDecimal n_CREDIT_EX;//外核贷方金额
	private BigDecimal n_DIFF_CREDIT;//贷方差额
	private BigDecimal n_DIFF_DEBIT;//借方差额
	private BigDecimal n_DIFF_MONEY;//余额差额
	private String c_DV_RESULT;//核对结果
	private String childCode;//树节点代码
	private String parentCode;//上级节点代码

	public String getC_PLAN_CODE() {
		return c_PLAN_CODE;
	}

	public void setC_PLAN_CODE(String c_PLAN_CODE) {
		this.c_PLAN_CODE = c_PLAN_CODE;
	}

	public String getD_CHECK() {
		return d_CHECK;
	}

	public void setD_CHECK(String d_CHECK) {
		this.d_CHECK = d_CHECK;
	}

	public String getC_PORT_CODE() {
		return c_PORT_CODE;
	}

	public void setC_PORT_CODE(String c_PORT_CODE) {
		this.c_PORT_CODE = c_PORT_CODE;
	}

	public String getC_KM_CODE_IN() {
		return c_KM_CODE_IN;
	}

	public void setC_KM_CODE_IN(String c_KM_CODE_IN) {
		this.c_KM_CODE_IN = c_KM_CODE_IN;
	}

	public String getC_KM_NAME_IN() {
		return c_KM_NAME_IN;
	}

	public void setC_KM_NAME_IN(String c_KM_NAME_IN) {
		this.c_KM_NAME_IN = c_KM_NAME_IN;
	}

	public String getC_KM_CODE_EX() {
		return c_KM_CODE_EX;
	}

	public void setC_KM_CODE_EX(String c_KM_CODE_EX) {
		this.c_KM_CODE_EX = c_KM_CODE_EX;
	}

	public String getC_KM_NAME_EX() {
		return c_KM_NAME_EX;
	}

	public void setC_KM_NAME_EX(String c_KM_NAME_EX) {
		this.c_KM_NAME_EX = c_KM_NAME_EX;
	}

	public String getC_MAP_TYPE() {
		return c_MAP_TYPE;
	}

	public void setC_MAP_TYPE(String c_MAP_TYPE) {
		this.c_MAP_TYPE = c_MAP_TYPE;
	}

	public BigDecimal getN_MONEY_IN() {
		return n_MONEY_IN;
	}

	public void setN_MONEY_IN(BigDecimal n_MONEY_IN) {
		this.n_MONEY_IN = n_MONEY_IN;
	}

	public BigDecimal getN_MONEY_IN_J() {
		return n_MONEY_IN_J;
	}

	public void setN_MONEY_IN_J(BigDecimal n_MONEY_IN_J) {
		this.n_MONEY_IN_J = n_MONEY_IN_J;
	}

	public BigDecimal getN_MONEY_IN_D() {
		return n_MONEY_IN_D;
	}

	public void setN_MONEY_IN_D(BigDecimal n_MONEY_IN_D) {
		this.n_MONEY_IN_D = n_MONEY_IN_D;
	}

	public BigDecimal getN_DEBIT_IN() {
		return n_DEBIT_IN;
	}

	public void setN_DEBIT_IN(BigDecimal n_DEBIT_IN) {
		this.n_DEBIT_IN = n_DEBIT_IN;
	}

	public BigDecimal getN_CREDIT_IN() {
		return n_CREDIT_IN;
	}

	public void setN_CREDIT_IN(BigDecimal n_CREDIT_IN) {
		this.n_CREDIT_IN = n_CREDIT_IN;
	}

	public BigDecimal getN_MONEY_EX() {
		return n_MONEY_EX;
	}

	public void setN_MONEY_EX(BigDecimal n_MONEY_EX) {
		this.n_MONEY_EX = n_MONEY_EX;
	}

	public BigDecimal getN_DEBIT_EX() {
		return n_DEBIT_EX;
	}

	public void setN_DEBIT_EX(BigDecimal n_DEBIT_EX) {
		this.n_DEBIT_EX = n_DEBIT_EX;
	}

	public BigDecimal getN_CREDIT_EX() {
		return n_CREDIT_EX;
	}

	public void setN_CREDIT_EX(BigDecimal n_CREDIT_EX) {
		this.n_CREDIT_EX = n_CREDIT_EX;
	}

	public BigDecimal getN_DIFF_CREDIT() {
		return n_DIFF_CREDIT;
	}

	public void setN_DIFF_CREDIT(BigDecimal n_DIFF_CREDIT) {
		this.n_DIFF_CREDIT = n_DIFF_CREDIT;
	}

	public BigDecimal getN_DIFF_DEBIT() {
		return n_DIFF_DEBIT;
	}

	public void setN_DIFF_DEBIT(BigDecimal n_DIFF_DEBIT) {
		this.n_DIFF_DEBIT = n_DIFF_DEBIT;
	}

	public BigDecimal getN_DIFF_MONEY() {
		return n_DIFF_MONEY;
	}

	public void setN_DIFF_MONEY(BigDecimal n_DIFF_MONEY) {
		this.n_DIFF_MONEY = n_DIFF_MONEY;
	}

	public String getC_DV_RESULT() {
		return c_DV_RESULT;
	}

	public void setC_DV_RESULT(String c_DV_RESULT) {
		this.c_DV_RESULT = c_DV_RESULT;
	}

	public String getChildCode() {
		return childCode;
	}

	public void setChildCode(String childCode) {
		this.childCode = childCode;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}
}
