/*
 * Holds one link between a combination code and an organisation business code, with the audit
 * fields inherited from AuditableParamPojo; ZzywglService uses the two codes together as the
 * record's key.
 */
package com.brabelor.elecreco.oraclezz.zzywgl.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

public class Zzywgl extends AuditableParamPojo{

	private static final long serialVersionUID = 1L;
	
	private String C_DVA_ITEM_CODE;  //组合代码
	private String C_PORT_CODE;      //组织业务代码
	
	public String getC_DVA_ITEM_CODE() {
		return C_DVA_ITEM_CODE;
	}
	public void setC_DVA_ITEM_CODE(String cDVAITEMCODE) {
		C_DVA_ITEM_CODE = cDVAITEMCODE;
	}
	public String getC_PORT_CODE() {
		return C_PORT_CODE;
	}
	public void setC_PORT_CODE(String cPORTCODE) {
		C_PORT_CODE = cPORTCODE;
	}

}
