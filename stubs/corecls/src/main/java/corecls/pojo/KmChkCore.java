// Stand-in for the core-clearing system's client API (corecls.pojo/corecls.service), which 003 calls.
package corecls.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

/**
 * One subject (external code) whose balance the core system is asked for on a check date.
 */
public class KmChkCore extends BasePojo {

	private static final long serialVersionUID = 1L;

	private String c_KM_CODE;
	private String d_CHECK;

	public String getC_KM_CODE() {
		return c_KM_CODE;
	}

	public void setC_KM_CODE(String c_KM_CODE) {
		this.c_KM_CODE = c_KM_CODE;
	}

	public String getD_CHECK() {
		return d_CHECK;
	}

	public void setD_CHECK(String d_CHECK) {
		this.d_CHECK = d_CHECK;
	}
}
