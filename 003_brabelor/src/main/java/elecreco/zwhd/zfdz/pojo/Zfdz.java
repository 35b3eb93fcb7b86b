/*
 * Carries one line of the pool-against-children comparison as a plain bean that ZwhdUtil fills
 * from a result set and then computes on. Each compared quantity is a triple of own figure,
 * children's total and difference. ZwhdUtil reaches those triples by property name through
 * reflection, fills the totals from the detail rows or from lower-level rows, and writes
 * difference = own minus total. The subject code, parent code and level shape the rows into a
 * tree.
 */
package elecreco.zwhd.zfdz.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

import java.math.BigDecimal;
import java.util.List;

/**
 * One row of the parent-versus-children check (总分对账) of a pool: the pool's own (主账, ZZ) figure
 * of a subject, key or trade, the children's total (分账, FZ) and their difference (CY), with the
 * children's rows.
 */
public class Zfdz extends BasePojo {

	private static final long serialVersionUID = 1L;

	/**
	 * Compared by intValue against each pass of calcParentNodeValue, deepest level first; a row
	 * with a null level is never treated as a parent there, though its difference is still
	 * computed.
	 */
	private BigDecimal n_KM_LEVEL;//科目级别
	private String c_KM_CODE;//科目代码
	/**
	 * A row counts as the child of every row whose c_KM_CODE equals this value; a row whose value
	 * equals its own code is dropped by filterKmEqKmp, and top-level rows get the empty string
	 * from setKmpBlank.
	 */
	private String c_KM_CODE_P;//上级科目代码
	private String c_KM_NAME;//科目名称
	private String c_KEY_CODE;//指标代码
	private String c_KEY_NAME;//指标名称
	/**
	 * Never summed from children; the difference uses it as read, with null taken as zero by
	 * ZwhdUtil's getter, so a null own figure against children of 900 gives -900.
	 */
	private BigDecimal n_YE_ZZ;//主账余额/发生额/市值
	/**
	 * Set by calc to the sum of the detail rows' n_PORT_MONEY; in the total model it is replaced
	 * by the sum of the children rows' totals when the row has children, e.g. children 600 and 300
	 * give 900.
	 */
	private BigDecimal n_YE_FZZJ;//分账合计
	/**
	 * Written as n_YE_ZZ minus n_YE_FZZJ, e.g. 1000 - 900 = 100; a non-zero value here, or in any
	 * other difference of the row's check type, keeps the row in getCyData.
	 */
	private BigDecimal n_YE_CY;//差异
	private BigDecimal n_ZZSL;//主账数量
	private BigDecimal n_FZSL_TOTAL;//分账数量合计
	private BigDecimal n_SLCY;//数量差异
	private String c_DAI_CODE;
	private String c_SEC_CODE;//证券代码
	private String c_SEC_NAME;//证券名称
	private String c_TD_TYPE;//交易类型
	private String c_DV_TYPE_SUB;//交易子类型
	private String c_DT_CODE;//交易方式
	private String d_SETT_FIRST;//首次结算日期 yyyy-MM-dd
	/**
	 * The five trade triples are used only when the check type is DATA_TRADE; for any other type
	 * ZwhdUtil reads and writes only the two balance triples.
	 */
	private BigDecimal n_ZZ_QSJE;//主账清算金额
	private BigDecimal n_FZ_QSJE_TOTAL;//分账清算金额合计
	private BigDecimal n_QSJE_CY;//清算金额差异
	private BigDecimal n_ZZ_JYJE;//主账交易金额
	private BigDecimal n_FZ_JYJE_TOTAL;//分账交易金额合计
	private BigDecimal n_JYJE_CY;//交易金额差异
	private BigDecimal n_ZZ_JYSL;//主账交易数量
	private BigDecimal n_FZ_JYSL_TOTAL;//分账交易数量合计
	private BigDecimal n_JYSL_CY;//交易数量差异
	private BigDecimal n_ZZ_JYLX;//主账交易利息
	private BigDecimal n_FZ_JYLX_TOTAL;//分账交易利息合计
	private BigDecimal n_JYLX_CY;//交易利息差异
	private BigDecimal n_ZZ_JYFY;//主账交易费用
	private BigDecimal n_FZ_JYFY_TOTAL;//分账交易费用合计
	private BigDecimal n_JYFY_CY;//交易费用差异
	/**
	 * Null and empty differ: calc sums an empty list to zero totals, while calcValueForDetail
	 * skips calc for a null list and only recomputes the difference from totals already set.
	 */
	private List<ZfdzDetail> zfdzDetailList;//分账明细

	/**
	 * ZwhdUtil finds these accessors by property names such as n_YE_ZZ; a renamed getter or setter
	 * makes its reads return zero and its writes do nothing instead of failing.
	 */
	public BigDecimal getN_KM_LEVEL() {
		return n_KM_LEVEL;
	}

	public void setN_KM_LEVEL(BigDecimal n_KM_LEVEL) {
		this.n_KM_LEVEL = n_KM_LEVEL;
	}

	public String getC_KM_CODE() {
		return c_KM_CODE;
	}

	public void setC_KM_CODE(String c_KM_CODE) {
		this.c_KM_CODE = c_KM_CODE;
	}

	public String getC_KM_CODE_P() {
		return c_KM_CODE_P;
	}

	public void setC_KM_CODE_P(String c_KM_CODE_P) {
		this.c_KM_CODE_P = c_KM_CODE_P;
	}

	public String getC_KM_NAME() {
		return c_KM_NAME;
	}

	public void setC_KM_NAME(String c_KM_NAME) {
		this.c_KM_NAME = c_KM_NAME;
	}

	public String getC_KEY_CODE() {
		return c_KEY_CODE;
	}

	public void setC_KEY_CODE(String c_KEY_CODE) {
		this.c_KEY_CODE = c_KEY_CODE;
	}

	public String getC_KEY_NAME() {
		return c_KEY_NAME;
	}

	public void setC_KEY_NAME(String c_KEY_NAME) {
		this.c_KEY_NAME = c_KEY_NAME;
	}

	public BigDecimal getN_YE_ZZ() {
		return n_YE_ZZ;
	}

	public void setN_YE_ZZ(BigDecimal n_YE_ZZ) {
		this.n_YE_ZZ = n_YE_ZZ;
	}

	public BigDecimal getN_YE_FZZJ() {
		return n_YE_FZZJ;
	}

	public void setN_YE_FZZJ(BigDecimal n_YE_FZZJ) {
		this.n_YE_FZZJ = n_YE_FZZJ;
	}

	public BigDecimal getN_YE_CY() {
		return n_YE_CY;
	}

	public void setN_YE_CY(BigDecimal n_YE_CY) {
		this.n_YE_CY = n_YE_CY;
	}

	public BigDecimal getN_ZZSL() {
		return n_ZZSL;
	}

	public void setN_ZZSL(BigDecimal n_ZZSL) {
		this.n_ZZSL = n_ZZSL;
	}

	public BigDecimal getN_FZSL_TOTAL() {
		return n_FZSL_TOTAL;
	}

	public void setN_FZSL_TOTAL(BigDecimal n_FZSL_TOTAL) {
		this.n_FZSL_TOTAL = n_FZSL_TOTAL;
	}

	public BigDecimal getN_SLCY() {
		return n_SLCY;
	}

	public void setN_SLCY(BigDecimal n_SLCY) {
		this.n_SLCY = n_SLCY;
	}

	public String getC_DAI_CODE() {
		return c_DAI_CODE;
	}

	public void setC_DAI_CODE(String c_DAI_CODE) {
		this.c_DAI_CODE = c_DAI_CODE;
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

	public String getC_TD_TYPE() {
		return c_TD_TYPE;
	}

	public void setC_TD_TYPE(String c_TD_TYPE) {
		this.c_TD_TYPE = c_TD_TYPE;
	}

	public String getC_DV_TYPE_SUB() {
		return c_DV_TYPE_SUB;
	}

	public void setC_DV_TYPE_SUB(String c_DV_TYPE_SUB) {
		this.c_DV_TYPE_SUB = c_DV_TYPE_SUB;
	}

	public String getC_DT_CODE() {
		return c_DT_CODE;
	}

	public void setC_DT_CODE(String c_DT_CODE) {
		this.c_DT_CODE = c_DT_CODE;
	}

	public String getD_SETT_FIRST() {
		return d_SETT_FIRST;
	}

	public void setD_SETT_FIRST(String d_SETT_FIRST) {
		this.d_SETT_FIRST = d_SETT_FIRST;
	}

	public BigDecimal getN_ZZ_QSJE() {
		return n_ZZ_QSJE;
	}

	public void setN_ZZ_QSJE(BigDecimal n_ZZ_QSJE) {
		this.n_ZZ_QSJE = n_ZZ_QSJE;
	}

	public BigDecimal getN_FZ_QSJE_TOTAL() {
		return n_FZ_QSJE_TOTAL;
	}

	public void setN_FZ_QSJE_TOTAL(BigDecimal n_FZ_QSJE_TOTAL) {
		this.n_FZ_QSJE_TOTAL = n_FZ_QSJE_TOTAL;
	}

	public BigDecimal getN_QSJE_CY() {
		return n_QSJE_CY;
	}

	public void setN_QSJE_CY(BigDecimal n_QSJE_CY) {
		this.n_QSJE_CY = n_QSJE_CY;
	}

	public BigDecimal getN_ZZ_JYJE() {
		return n_ZZ_JYJE;
	}

	public void setN_ZZ_JYJE(BigDecimal n_ZZ_JYJE) {
		this.n_ZZ_JYJE = n_ZZ_JYJE;
	}

	public BigDecimal getN_FZ_JYJE_TOTAL() {
		return n_FZ_JYJE_TOTAL;
	}

	public void setN_FZ_JYJE_TOTAL(BigDecimal n_FZ_JYJE_TOTAL) {
		this.n_FZ_JYJE_TOTAL = n_FZ_JYJE_TOTAL;
	}

	public BigDecimal getN_JYJE_CY() {
		return n_JYJE_CY;
	}

	public void setN_JYJE_CY(BigDecimal n_JYJE_CY) {
		this.n_JYJE_CY = n_JYJE_CY;
	}

	public BigDecimal getN_ZZ_JYSL() {
		return n_ZZ_JYSL;
	}

	public void setN_ZZ_JYSL(BigDecimal n_ZZ_JYSL) {
		this.n_ZZ_JYSL = n_ZZ_JYSL;
	}

	public BigDecimal getN_FZ_JYSL_TOTAL() {
		return n_FZ_JYSL_TOTAL;
	}

	public void setN_FZ_JYSL_TOTAL(BigDecimal n_FZ_JYSL_TOTAL) {
		this.n_FZ_JYSL_TOTAL = n_FZ_JYSL_TOTAL;
	}

	public BigDecimal getN_JYSL_CY() {
		return n_JYSL_CY;
	}

	public void setN_JYSL_CY(BigDecimal n_JYSL_CY) {
		this.n_JYSL_CY = n_JYSL_CY;
	}

	public BigDecimal getN_ZZ_JYLX() {
		return n_ZZ_JYLX;
	}

	public void setN_ZZ_JYLX(BigDecimal n_ZZ_JYLX) {
		this.n_ZZ_JYLX = n_ZZ_JYLX;
	}

	public BigDecimal getN_FZ_JYLX_TOTAL() {
		return n_FZ_JYLX_TOTAL;
	}

	public void setN_FZ_JYLX_TOTAL(BigDecimal n_FZ_JYLX_TOTAL) {
		this.n_FZ_JYLX_TOTAL = n_FZ_JYLX_TOTAL;
	}

	public BigDecimal getN_JYLX_CY() {
		return n_JYLX_CY;
	}

	public void setN_JYLX_CY(BigDecimal n_JYLX_CY) {
		this.n_JYLX_CY = n_JYLX_CY;
	}

	public BigDecimal getN_ZZ_JYFY() {
		return n_ZZ_JYFY;
	}

	public void setN_ZZ_JYFY(BigDecimal n_ZZ_JYFY) {
		this.n_ZZ_JYFY = n_ZZ_JYFY;
	}

	public BigDecimal getN_FZ_JYFY_TOTAL() {
		return n_FZ_JYFY_TOTAL;
	}

	public void setN_FZ_JYFY_TOTAL(BigDecimal n_FZ_JYFY_TOTAL) {
		this.n_FZ_JYFY_TOTAL = n_FZ_JYFY_TOTAL;
	}

	public BigDecimal getN_JYFY_CY() {
		return n_JYFY_CY;
	}

	public void setN_JYFY_CY(BigDecimal n_JYFY_CY) {
		this.n_JYFY_CY = n_JYFY_CY;
	}

	public List<ZfdzDetail> getZfdzDetailList() {
		return zfdzDetailList;
	}

	public void setZfdzDetailList(List<ZfdzDetail> zfdzDetailList) {
		this.zfdzDetailList = zfdzDetailList;
	}
}
