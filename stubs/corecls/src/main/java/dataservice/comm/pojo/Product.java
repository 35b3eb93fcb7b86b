// Stand-in for the core-clearing system's product pojos, which its product and account interfaces take.
package dataservice.comm.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

/**
 * A product (fund) as the core-clearing interfaces take it: code, begin date, product state (PS1..PS6).
 */
public class Product extends BasePojo {

	private static final long serialVersionUID = 1L;

	private String c_PD_CODE;
	private String d_BEGIN;
	private String c_DV_PROD_STATE;

	public String getC_PD_CODE() {
		return c_PD_CODE;
	}

	public void setC_PD_CODE(String c_PD_CODE) {
		this.c_PD_CODE = c_PD_CODE;
	}

	public String getD_BEGIN() {
		return d_BEGIN;
	}

	public void setD_BEGIN(String d_BEGIN) {
		this.d_BEGIN = d_BEGIN;
	}

	public String getC_DV_PROD_STATE() {
		return c_DV_PROD_STATE;
	}

	public void setC_DV_PROD_STATE(String c_DV_PROD_STATE) {
		this.c_DV_PROD_STATE = c_DV_PROD_STATE;
	}
}
