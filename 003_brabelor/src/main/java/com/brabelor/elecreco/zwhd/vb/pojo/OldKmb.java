package com.brabelor.elecreco.zwhd.vb.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

/**
 * An old-system subject (科目) of a portfolio's account set for one year, as kept in t_d_od_km;
 * mapped when md_km_map holds a row for it.
 */
public class OldKmb extends BasePojo {

	private static final long serialVersionUID = 1L;

	private int fYEAR;//年度
	private String fSETID = "";//组合代码
	private String fSETCODE = "";//账套号
	private String fACCTCODE = "";//科目代码
	private String fACCTNAME = "";//科目名称
	private String fACCTATTR = "";//科目属性
	private String fACCTPARENT = "";//上级科目
	private String fCURCODE = "";//币种

	public int getfYEAR() {
		return fYEAR;
	}

	public void setfYEAR(int fYEAR) {
		this.fYEAR = fYEAR;
	}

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

	public String getfACCTCODE() {
		return fACCTCODE;
	}

	public void setfACCTCODE(String fACCTCODE) {
		this.fACCTCODE = fACCTCODE;
	}

	public String getfACCTNAME() {
		return fACCTNAME;
	}

	public void setfACCTNAME(String fACCTNAME) {
		this.fACCTNAME = fACCTNAME;
	}

	public String getfACCTATTR() {
		return fACCTATTR;
	}

	public void setfACCTATTR(String fACCTATTR) {
		this.fACCTATTR = fACCTATTR;
	}

	public String getfACCTPARENT() {
		return fACCTPARENT;
	}

	public void setfACCTPARENT(String fACCTPARENT) {
		this.fACCTPARENT = fACCTPARENT;
	}

	public String getfCURCODE() {
		return fCURCODE;
	}

	public void setfCURCODE(String fCURCODE) {
		this.fCURCODE = fCURCODE;
	}

}
