/*
 * Holds one child portfolio's figures under a comparison row; toBean fills it by matching column
 * labels to property names without regard to case, leaving properties of null columns null.
 * ZwhdUtil's calc sums its figures into the parent row's children's totals, reading null as zero.
 */
package elecreco.zwhd.zfdz.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

import java.math.BigDecimal;

/**
 * One child portfolio's figures under a row of the parent-versus-children check.
 */
public class ZfdzDetail extends BasePojo {

	private static final long serialVersionUID = 1L;

	private String c_PORT_CODE;//子组合代码
	private String c_KEY_CODE;//指标代码
	private String c_SEC_CODE;
	private String c_SEC_NAME;
	private BigDecimal n_ORIG_MONEY;//原币金额
	/**
	 * Summed into n_YE_FZZJ of the parent row for balance, movement and valuation checks; e.g. two
	 * children at 600 and 300 give 900.
	 */
	private BigDecimal n_PORT_MONEY;//本币金额
	/**
	 * Summed into the parent's quantity total n_FZSL_TOTAL for the same check types.
	 */
	private BigDecimal n_AMOUNT;//数量
	/**
	 * This and the next four are summed, in order, into the parent's clearing, trade amount, trade
	 * quantity, interest and fee totals, only when the check type is DATA_TRADE.
	 */
	private BigDecimal n_SETT_MONEY_DUE;//清算金额
	private BigDecimal n_TRADE_MONEY;//交易金额
	private BigDecimal n_TRADE_AMOUNT;//交易数量
	private BigDecimal n_TRADE_INTEREST;//交易利息
	private BigDecimal n_TRADE_FEE;//交易费用

	public String getC_PORT_CODE() {
		return c_PORT_CODE;
	}

	public void setC_PORT_CODE(String c_PORT_CODE) {
		this.c_PORT_CODE = c_PORT_CODE;
	}

	public String getC_KEY_CODE() {
		return c_KEY_CODE;
	}

	public void setC_KEY_CODE(String c_KEY_CODE) {
		this.c_KEY_CODE = c_KEY_CODE;
	}

	public String getC_SEC_CODE() {
		return c_SEC_CODE;
	}

	public void setC_SEC_CODE(String c_SEC_CODE) {
		this.c_SEC_CODE = c_SEC_CODE;
	}

	public String getC_SEC_NAME() {
		return c_SEC_NAME;
	}

	public void setC_SEC_NAME(String c_SEC_NAME) {
		this.c_SEC_NAME = c_SEC_NAME;
	}

	public BigDecimal getN_ORIG_MONEY() {
		return n_ORIG_MONEY;
	}

	public void setN_ORIG_MONEY(BigDecimal n_ORIG_MONEY) {
		this.n_ORIG_MONEY = n_ORIG_MONEY;
	}

	public BigDecimal getN_PORT_MONEY() {
		return n_PORT_MONEY;
	}

	public void setN_PORT_MONEY(BigDecimal n_PORT_MONEY) {
		this.n_PORT_MONEY = n_PORT_MONEY;
	}

	public BigDecimal getN_AMOUNT() {
		return n_AMOUNT;
	}

	public void setN_AMOUNT(BigDecimal n_AMOUNT) {
		this.n_AMOUNT = n_AMOUNT;
	}

	public BigDecimal getN_SETT_MONEY_DUE() {
		return n_SETT_MONEY_DUE;
	}

	public void setN_SETT_MONEY_DUE(BigDecimal n_SETT_MONEY_DUE) {
		this.n_SETT_MONEY_DUE = n_SETT_MONEY_DUE;
	}

	public BigDecimal getN_TRADE_MONEY() {
		return n_TRADE_MONEY;
	}

	public void setN_TRADE_MONEY(BigDecimal n_TRADE_MONEY) {
		this.n_TRADE_MONEY = n_TRADE_MONEY;
	}

	public BigDecimal getN_TRADE_AMOUNT() {
		return n_TRADE_AMOUNT;
	}

	public void setN_TRADE_AMOUNT(BigDecimal n_TRADE_AMOUNT) {
		this.n_TRADE_AMOUNT = n_TRADE_AMOUNT;
	}

	public BigDecimal getN_TRADE_INTEREST() {
		return n_TRADE_INTEREST;
	}

	public void setN_TRADE_INTEREST(BigDecimal n_TRADE_INTEREST) {
		this.n_TRADE_INTEREST = n_TRADE_INTEREST;
	}

	public BigDecimal getN_TRADE_FEE() {
		return n_TRADE_FEE;
	}

	public void setN_TRADE_FEE(BigDecimal n_TRADE_FEE) {
		this.n_TRADE_FEE = n_TRADE_FEE;
	}
}
