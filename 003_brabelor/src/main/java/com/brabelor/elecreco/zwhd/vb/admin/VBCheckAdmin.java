package com.brabelor.elecreco.zwhd.vb.admin;

import com.brabelor.framework.api.busoperservice.ILogger;

/**
 * @Description:
 * vb归档文件 核对过程
 */
public class VBCheckAdmin {
	
	private DataCheckForV25 extractor = null;
	
	/**
	 * Sender and execProcCode start empty and are supplied through the setters after construction.
	 */
	public VBCheckAdmin() throws Exception{
		extractor = DataCheckForV25.getInstance();
	}
	
	
	private ILogger sender = null;
	private String execProcCode = "";

	
	
	/**
	 * @Title: checkGZB 
	 * @Description: 核对估值表
	 * @param portCode 组合代码
	 * @param date 日期
	 * void
	 */
	public void checkGZB(String portCode, String date){
		
	}
	
	/**
	 * @Title: checkYEB 
	 * @Description: 核对余额表
	 * @param portCode
	 * @param date 
	 * void
	 */
	public void checkYEB(String portCode, String date){
		
	}
	
	
	public void setExecProcCode(String execProcCode) {
		this.execProcCode = execProcCode;
	}
	
	public void setSender(ILogger sender) {
		this.sender = sender;
	}
	
	
}
