/*
 * Imports valuation tables, balance tables, opening balances and charts of accounts from external
 * databases for one port. impData looks up the DbLinks returned for the request's dbMARK. For each
 * requested flag, in the order ckGZB, ckYEB, ckQCS, ckKMB, it writes a start record through the
 * ILogger and runs the matching DataCheckForV25 or KmbTransferService step once per link. It then
 * writes a success, warning or failure record. The first three sections rethrow failures, which
 * skips every later section. The account-table section logs its failure and carries on. Any
 * exception that leaves the body is wrapped as a ServiceException.
 */
package com.brabelor.elecreco.zwhd.vb.service.impl;

import com.brabelor.elecreco.zwhd.vb.admin.DataCheckForV25;
import com.brabelor.elecreco.zwhd.vb.pojo.FSetInfo;
import com.brabelor.elecreco.zwhd.vb.service.IKmbTransferService;
import com.brabelor.elecreco.zwhd.vb.service.IVBReadDataService;
import com.brabelor.framework.api.busoperservice.ILogger;
import com.brabelor.framework.api.common.co.BEN_RECORD;
import com.brabelor.framework.api.common.co.DbLink;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.api.service.DataProcServiceFactroy;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.context.ContextFactory;
import com.brabelor.framework.util.DateUtil;
import com.brabelor.platform.support.dataservice.service.IDbLinkDataService;

import java.util.HashMap;
import java.util.List;

public class VBReadDataService extends ServiceBus<VBReadDataService> implements IVBReadDataService {

    public VBReadDataService() throws Exception {
        super();
    }
    
    /**
     * Shared DataCheckForV25 instance, fetched once when the service object is built.
     */
    private DataCheckForV25 check = DataCheckForV25.getInstance();
    
    /**
     * Logger service that receives every BEN_RECORD written by impData.
     */
    private ILogger sender =(ILogger)DataProcServiceFactroy.getInstance().createService(ILogger.class);

    public String impData(HashMap<String, Object> paraMap) {
    	try{
				String portCode   = (String) paraMap.get("C_PORT_CODE");
				String dbMark     = (String) paraMap.get("dbMARK");
				String execProcCode = (String)paraMap.get("C_OPER_CODE");
				// String.valueOf turns a missing D_DATE into the text "null" rather than null, and
				// that text is what DateUtil.toDate then receives.
				String date  = String.valueOf(paraMap.get("D_DATE"));
				// A null or empty port code ends the import before any link lookup or logging,
				// returning an empty string.
				if(portCode==null||portCode.equals("")){
	        		return "";
	        	}
	        	//获取连接池
	        	IDbLinkDataService dbLinkService = (IDbLinkDataService)HttpServiceFactory.getInstance().createService(IDbLinkDataService.class);
	        	// dbMark must be non-null once a section compares it while iterating these links;
	        	// the loops call dbMark.equals directly.
	        	List<DbLink> dbLinkList = dbLinkService.getLinksLikeDBMark(dbMark);
				if(paraMap.containsKey("ckGZB")){
					/*******************************************估值、业务执行表**********************************************************/
					BEN_RECORD ben_Record = new BEN_RECORD(ContextFactory.getContext().getUserCode());
					ben_Record.init(portCode, "估值表", DateUtil.toDate(date));
					ben_Record.BeginLog("开始导估值表");
	                sender.write(execProcCode,ben_Record);
	                try{
						// Links are handled one after another. If dbMark is neither "V2.5" nor
						// "V4.0", the loop does nothing for any link, yet the section still logs
						// success.
						for(DbLink dbLink : dbLinkList){
							if(dbMark.equals("V2.5")){
								check.doGZB(portCode, date,dbLink);
							} else if(dbMark.equals("V4.0")){//QDII 数据处理
								check.doGZBQdii(portCode, date, dbLink);
							}
						}
	                }catch(Exception ex){
	                	// A message starting with 表不存在 is recorded as a warning; any other
	                	// message, or a null one, is recorded as a failure. In every case the
	                	// exception is rethrown, so later sections of this request do not run.
	                	if(ex.getMessage()!=null){
		                	if(ex.getMessage().startsWith("表不存在")){
		                		ben_Record.EndLog_Warn(ex.getMessage());
		        				sender.write(execProcCode,ben_Record);
		                	}else{
		                		ben_Record.EndLog_Fail(ex.getMessage());
		        				sender.write(execProcCode,ben_Record);
		                	}
	                	}else{
	                		ben_Record.EndLog_Fail(ex.getMessage());
	        				sender.write(execProcCode,ben_Record);
	                	}
	                	throw ex;
	                }
	                // Reached only when every link finished without an exception.
	                ben_Record.EndLog_Success("估值表导数完成");
	                sender.write(execProcCode,ben_Record);
				}
				/******************************************************************************************************************************/
				/*************************************************************余额表***************************************************************/
				/******************************************************************************************************************************/
				if(paraMap.containsKey("ckYEB")){
					BEN_RECORD ben_Record = new BEN_RECORD(ContextFactory.getContext().getUserCode());
					ben_Record.init(portCode, "余额表", DateUtil.toDate(date));
					ben_Record.BeginLog("开始导余额表");
	                sender.write(execProcCode,ben_Record);
	                
	                try{
	                	// Unlike the valuation section, dbMark is not consulted here; every link
	                	// goes to doYEB.
	                	for(DbLink dbLink : dbLinkList){
	                		//数据处理中包括了QDII的处理，此处不需要判断
	                		check.doYEB(portCode, date,dbLink);
					    }
	                 }catch(Exception ex){
	                	if(ex.getMessage()!=null){
		                	if(ex.getMessage().startsWith("表不存在")){
		                		ben_Record.EndLog_Warn(ex.getMessage());
		        				sender.write(execProcCode,ben_Record);
		                	}else{
		                		ben_Record.EndLog_Fail(ex.getMessage());
		        				sender.write(execProcCode,ben_Record);
		                	}
	                	}else{
	                		ben_Record.EndLog_Fail(ex.getMessage());
	        				sender.write(execProcCode,ben_Record);
	                	}
	                	
	                	// Rethrown after the same warning/failure split as the valuation section,
	                	// which skips the opening-balance and account-table sections.
	                	throw ex;
	                }
					
				    ben_Record.EndLog_Success("余额表导数完成");
	                sender.write(execProcCode,ben_Record);
				
				}
				
				/******************************************************************************************************************************/
			     /************************************************************期初数***************************************************************/
			     /******************************************************************************************************************************/	
				if(paraMap.containsKey("ckQCS")){
					BEN_RECORD ben_Record = new BEN_RECORD(ContextFactory.getContext().getUserCode());
					ben_Record.init(portCode, "期初数", DateUtil.toDate(date));
					ben_Record.BeginLog("开始导期初数");
	                sender.write(execProcCode,ben_Record);
	                
	                try{
	                	// Opening balances follow the same per-link, log-then-rethrow pattern as
	                	// the balance table.
	                	for(DbLink dbLink : dbLinkList){   
	                		check.doQCS(portCode, date,dbLink);
				    	}
	                 }catch(Exception ex){
	                	if(ex.getMessage()!=null){
		                	if(ex.getMessage().startsWith("表不存在")){
		                		ben_Record.EndLog_Warn(ex.getMessage());
		        				sender.write(execProcCode,ben_Record);
		                	}else{
		                		ben_Record.EndLog_Fail(ex.getMessage());
		        				sender.write(execProcCode,ben_Record);
		                	}
	                	}else{
	                		ben_Record.EndLog_Fail(ex.getMessage());
	        				sender.write(execProcCode,ben_Record);
	                	}
	                	throw ex;
	                }
					
				    ben_Record.EndLog_Success("期初数导数完成");
	                sender.write(execProcCode,ben_Record);
				
				}
				
				/******************************************************************************************************************************/
			    /************************************************************科目表***************************************************************/
			    /******************************************************************************************************************************/	
				if(paraMap.containsKey("ckKMB")){
					// YEAR must be a numeric string. A missing or non-numeric value throws before
					// the start record is written, and the outer catch turns it into a
					// ServiceException.
					int year = Integer.valueOf((String)paraMap.get("YEAR"));
					BEN_RECORD ben_Record = new BEN_RECORD(ContextFactory.getContext().getUserCode());
					ben_Record.init(portCode, "科目表", DateUtil.toDate(date));
					ben_Record.setC_Port_Code(portCode);
					ben_Record.BeginLog("开始科目表");
	                sender.write(execProcCode,ben_Record);
	                
	                try{
	                	// count tallies the links for which no account table was found for this
	                	// year.
	                	int count=0;
					
	                	for(DbLink dbLink : dbLinkList){
							// A fresh service per link, so its existence check and data grab both
							// use that link.
							IKmbTransferService kmbService = new KmbTransferService(dbLink);
							
							List<FSetInfo> tbList = null;
							//判断用V25还是V40判断是否需要取科目表
							if (dbMark.equals("V2.5")) {
								//查询某一年度组合是否有对应的科目代码
								tbList = kmbService
										.checkKMBByPortCode(portCode, year);
							}else if(dbMark.equals("V4.0")){//QDII科目 
								// For a dbMark other than V2.5 or V4.0, tbList stays null and the
								// link is counted as having no table.
								tbList = kmbService.checkQDIIKMBByPortCode(portCode, year);
							}
		
							if (tbList != null && tbList.size() > 0) {
								//从旧版本数据库中抓取科目表
								kmbService.grabOldKMData(portCode, year, tbList,dbMark,date);
							} else {
								count++;
							}
						}
					    // Warns only when no link had a table. With 3 links and count 3 it warns;
					    // with count 2, one link was grabbed and success is logged. With no links
					    // at all, count 0 equals size 0, so the warning is logged too.
					    if(count == dbLinkList.size())
					    	ben_Record.EndLog_Warn("组合没有科目表");
					    else
					        ben_Record.EndLog_Success("科目表导数完成");
					} catch(Exception e) {
					    // Failures here are recorded but not rethrown, so impData returns normally
					    // after this section.
					    ben_Record.EndLog_Fail(e.getMessage());    
					}
					// One closing record per run, written after success, warning or failure alike.
					sender.write(execProcCode,ben_Record);
				
				}	
        	}catch(Exception ex){
        		// Wraps every exception, including those already logged and rethrown by a section,
        		// so the caller sees a ServiceException.
        		throw new ServiceException(ex);
        	}
        // An empty string is also what the early return for a missing port produces, so the return
        // value does not tell the two apart.
        return "";
    }

}
