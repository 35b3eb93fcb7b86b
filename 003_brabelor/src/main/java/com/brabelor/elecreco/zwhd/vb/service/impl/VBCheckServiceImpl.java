/*
 * Runs reconciliation checks for one port and date by starting a processor for each flag key
 * present in the request map. The order is ckGZB, then ckYEB, then ckQCS. Each processor receives
 * the sender and the operation code read from the map, and runs to completion before the next one
 * starts. Any failure stops the sequence and reaches the caller as a ServiceException.
 */
package com.brabelor.elecreco.zwhd.vb.service.impl;

import com.brabelor.elecreco.zwhd.vb.admin.GZBProcesser;
import com.brabelor.elecreco.zwhd.vb.admin.QCSProcesser;
import com.brabelor.elecreco.zwhd.vb.admin.VBCheckAdmin;
import com.brabelor.elecreco.zwhd.vb.admin.YEBPorcesser;
import com.brabelor.elecreco.zwhd.vb.service.IVBCheckService;
import com.brabelor.framework.api.busoperservice.BaseOper;
import com.brabelor.framework.api.common.co.BEN_RECORD;
import com.brabelor.framework.api.logger.LogManager;
import com.brabelor.framework.api.logger.Logger;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.db.DbPoolFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class VBCheckServiceImpl extends BaseOper implements
		IVBCheckService {

	
	private ArrayList<BEN_RECORD> lstRecord = new ArrayList<BEN_RECORD>();

	private GeneralDao dao = null;

	public void init(Object... args) throws ServiceException {
	}
	
	public VBCheckServiceImpl() throws Exception {
		super();
		dao = new GeneralDao(DbPoolFactory.getInstance().getPool(), null);
		// Field initializers, including admin = null declared below, run before this constructor
		// body, so this assignment is the value that remains.
		this.admin = new VBCheckAdmin();
	}
	
	
	private Logger logger = LogManager.getLogger(this.getClass());

	private VBCheckAdmin admin = null;
	
	public String doBusOper(HashMap<String, Object> hmData) throws ServiceException {
        String result="";
        try{
			String portCode   = (String) hmData.get("C_PORT_CODE");
			String date  = (String) hmData.get("D_DATE");
			// Stored in the execProcCode field, which is then passed to every processor created
			// below.
			execProcCode = (String)hmData.get("C_OPER_CODE");
			
			// Only the presence of the key matters; its value is never read.
			if(hmData.containsKey("ckGZB")){
				GZBProcesser gzb = new GZBProcesser(sender,execProcCode);
				gzb.run(portCode, date);
			}
			if(hmData.containsKey("ckYEB")){
				YEBPorcesser yeb = new YEBPorcesser(sender,execProcCode);
				yeb.run(portCode, date);
			}
			if(hmData.containsKey("ckQCS")){
				QCSProcesser qcs = new QCSProcesser(sender,execProcCode);
				qcs.run(portCode, date);
			}
        }catch(Exception e){
        	// Any exception is logged and rethrown as ServiceException, so later processors are
        	// skipped and the caller sees the failure.
        	logger.log(e.getMessage(),e);
        	throw new ServiceException(e);
        }
		
		
		// result is never reassigned, so a completed run returns an empty string.
		return result;
	}

	public String getMenuId() {
		// Fixed id; setMenuId below has an empty body, so this value does not change.
		return "vbCheck"; /**对账日志的menu*/
	}

	public void setMenuId(String menuId) {
		
	}

	
	

}
