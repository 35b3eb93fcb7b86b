// Stand-in for the core-clearing system's product pojos, which its product and account interfaces take.
package dataservice.comm.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

/**
 * Per-ten-thousand yield of a product, pushed to the core system.
 */
public class PdWfsy extends BasePojo {

	private static final long serialVersionUID = 1L;

	private String c_PD_CODE;

	public String getC_PD_CODE() {
		return c_PD_CODE;
	}

	public void setC_PD_CODE(String c_PD_CODE) {
		this.c_PD_CODE = c_PD_CODE;
	}
}
