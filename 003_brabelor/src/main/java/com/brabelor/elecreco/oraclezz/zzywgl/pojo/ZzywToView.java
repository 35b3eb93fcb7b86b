/*
 * Extends the Zzywgl link record with two display names, the organisation business name and the
 * combination name, alongside the inherited codes.
 */
package com.brabelor.elecreco.oraclezz.zzywgl.pojo;

public class ZzywToView extends Zzywgl{

	private static final long serialVersionUID = 1L;
	private String c_PORT_NAME;//组织业务名称
	private String c_DVA_ITEM_NAME;//组合名称
	
	public String getC_DVA_ITEM_NAME() {
		return c_DVA_ITEM_NAME;
	}
	public void setC_DVA_ITEM_NAME(String cDVAITEMNAME) {
		c_DVA_ITEM_NAME = cDVAITEMNAME;
	}
	public String getC_PORT_NAME() {
		return c_PORT_NAME;
	}
	public void setC_PORT_NAME(String cPORTNAME) {
		c_PORT_NAME = cPORTNAME;
	}
	
	
	


}
