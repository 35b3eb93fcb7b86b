package com.brabelor.elecreco.zwhd.vb.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

/**
 * An old-system account set (账套) of a portfolio for one year: the portfolio code (fsetid),
 * the set number (fsetcode), and for QDII (V4.0) sets the asset group whose tables hold it.
 */
public class FSetInfo extends BasePojo {

	private static final long serialVersionUID = 1L;

	private String fSETID = "";//组合代码
	private String fSETCODE = "";//账套号
	private int fYEAR;//年度
	private String fASSETGROUPCODE = "";//资产分组代码(QDII)

	public String getfSETID() {
		return fSETID;
	}

	public void setfSETID(String fSETID) {
		this.fSETID = fSETID;
	}

	public String getfSETCODE() {
		return fSETCODE;
	}

	public void setfSETCODE(String fSETCODE) {
		this.fSETCODE = fSETCODE;
	}

	public int getfYEAR() {
		return fYEAR;
	}

	public void setfYEAR(int fYEAR) {
		this.fYEAR = fYEAR;
	}

	public String getfASSETGROUPCODE() {
		return fASSETGROUPCODE;
	}

	public void setfASSETGROUPCODE(String fASSETGROUPCODE) {
		this.fASSETGROUPCODE = fASSETGROUPCODE;
	}

}
