/*
 * Compares the valuation table for one combination code and date between the current system and
 * the rows stored under the original system's GZ path, and reports each stage through an ILogger.
 * run opens its own connection and writes a begin entry. check then confirms that both systems
 * have a row for the date, and only after that does the DAO's detail query run, with the outcome
 * written as success, failure or warning. ben_Record is shared between run and check, so check
 * depends on run having created it. readAndAnylsXml builds a map of subject codes from
 * itemMap.xml.
 */
package com.brabelor.elecreco.zwhd.vb.admin;

import com.brabelor.elecreco.zwhd.vb.dao.GZBDao;
import com.brabelor.elecreco.zwhd.vb.dao.GZBSqlBuilder;
import com.brabelor.elecreco.zwhd.vb.pojo.CwHd;
import com.brabelor.framework.api.busoperservice.ILogger;
import com.brabelor.framework.api.common.co.BEN_RECORD;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbFun;
import com.brabelor.framework.api.util.JsonUtil;
import com.brabelor.framework.api.util.SAXReaderUtil;
import com.brabelor.framework.api.util.WebResourceLoader;
import com.brabelor.framework.context.ContextFactory;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.framework.util.DateUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * @Description:
 * GZB.DBF核对过程
 */ 
public class GZBProcesser { 
	
	private DataCheckForV25 extractor = null;
	private SAXReaderUtil saxUtil = new SAXReaderUtil();
	
	/**
	 * Provides the connection that run borrows and hands back in finally, plus the detail
	 * comparison query.
	 */
	private GZBDao dao = null;
	
	public GZBProcesser(ILogger sender, String execProcCode) throws Exception{
		this.execProcCode = execProcCode;
		this.sender = sender;
		
		extractor = DataCheckForV25.getInstance();
		dao = new GZBDao(DbPoolFactory.getInstance().getPool(), new GZBSqlBuilder());
	}
	
	/**
	 * Log entry for the current run; replaced at each run call and ended by check itself when data
	 * is missing.
	 */
	private BEN_RECORD ben_Record = null;
	private ILogger sender = null;
	private String execProcCode = "";

	
	/**
	 * @Title: run 
	 * @Description: 执行核对过程
	 * @param portCode 组合代码
	 * @param date 日期
	 * void
	 */
	public void run(String portCode, String date)throws Exception{
		boolean haveData = false;
		Connection conn = null;
		
		try {
			conn = dao.loadNewConnection();
			
			//开始日志对象
			ben_Record = new BEN_RECORD(ContextFactory.getContext().getUserCode());
			ben_Record.init(portCode, "估值表", DateUtil.toDate(date));
			ben_Record.BeginLog("开始核对估值表");
			sender.write(execProcCode, ben_Record);
			
			
			//核对数据//如果都存在数据则进行核对，否则返回未存在数据
			haveData = check(portCode, date, conn);
			// A false result means check has already ended and written the warning entry, so
			// nothing more is logged.
			if(haveData){
				//开始核对
				try {
					HashMap<String, Object> paraMap = new HashMap<String, Object>();
					paraMap.put("ARRAY_C_ASS_CODE", portCode); //组合代码
					paraMap.put("D_DATE", date); //日期
					
					/**
					 * 获取要核对的数据列表
					 */
					List<BasePojo> dataList = dao.queryDetialData(paraMap, conn);
					
					//判断是否匹配一致
					CwHd gzb = null;
					boolean bDiff = false;
					// A single row with diff equal to 1 marks the whole check as failed, and all
					// rows are still attached as JSON detail. An empty list means no comparison
					// rows and is logged as a warning.
					if(dataList.size() != 0){
						for (BasePojo pojo : dataList) {
							gzb = (CwHd) pojo;
							if(gzb.getDiff() == 1){
								bDiff = true;
								break;
							}
						}
						
						ben_Record.appendDetailMes(JsonUtil.toString(dataList));
						if(bDiff){
							ben_Record.EndLog_Fail("核对存在差异");
						}else{
							ben_Record.EndLog_Success("核对一致");
						}
						sender.write(execProcCode, ben_Record);
					}else{
						ben_Record.EndLog_Warn("当日无数据");
						sender.write(execProcCode, ben_Record);
					}
				} catch (Exception ex) {
					ben_Record.EndLog_Fail(ex.getMessage());
					sender.write(execProcCode, ben_Record);
				}
			}
		} catch (Exception ex) {
			throw ex;
		}finally{
			dao.releaseConnection(conn);
		}
	}
	
	
	/**
	 * @Title: check 
	 * @Description: 对日期，组合代码等
	 * @param portCode
	 * @param date
	 * @param conn
	 * @return 
	 * boolean
	 * @throws Exception 
	 */
	private boolean check(String portCode, String date, Connection conn) throws Exception{
		PreparedStatement st = null, st1 = null;
		ResultSet rs = null, rs1 = null;
		
		boolean yHaveData = false;//原系统是否有数据
		boolean bHaveData = false;//现系统是否有数据
		boolean breturn = true;
		
		try {
			// rownum = 1 limits both lookups to at most one row, since only existence matters.
			String sql = "select * from t_r_fr_aststat where c_port_code=? and d_aststat=to_date(?,'yyyy-mm-dd') and rownum = 1";
			st = conn.prepareStatement(sql);
			st.setString(1, portCode);
			st.setString(2, date);
			rs = st.executeQuery();
			
			if(rs.next()){
				bHaveData = true;
			}
			
			// Original-system rows are found by path, built as GZ plus the port code plus .DBF;
			// for example, port code 001 gives GZ001.DBF.
			sql = "select * from  t_d_od_gz where c_path = 'GZ'||?||'.DBF' and d_date=to_date(?,'yyyy-mm-dd') and rownum=1";
			st1 = conn.prepareStatement(sql);
			st1.setString(1, portCode);
			st1.setString(2, date);
			rs1 = st1.executeQuery();
			
			if(rs1.next()){
				yHaveData = true;
			}
			
			// Messages accumulate, so when both sides are missing the warning names the current
			// system first, then the original one.
			String msg = "";
			if(!bHaveData){
				msg = "现系统["+date+"]日无估值表数据，";
			}
			
			if(!yHaveData){
				msg = msg+"原系统["+date+"]日无估值表数据。";
			}
			
			if(!bHaveData || !yHaveData){
				breturn = false;
				ben_Record.EndLog_Warn(msg);
				sender.write(execProcCode, ben_Record);
			}
			
		} catch (Exception ex) {
			throw ex;
		}finally{
			DbFun.closeResultSetFinal(rs, rs1);
			DbFun.closeStatementFinal(st, st1);            
		}
		return breturn;
	}
	
	/**
	 * @Title: readAndAnylsXml 
	 * @Description: 与原始的clear.dbf一致
	 * @return 
	 * HashMap<String,CwHd>
	 */
	private HashMap<String, CwHd> readAndAnylsXml(){
		// Builds one CwHd per Map element of itemMap.xml, keyed by its A0 attribute, so a repeated
		// A0 keeps the last element. A missing file returns the empty map, and a DocumentException
		// returns the map as filled so far.
		HashMap<String, CwHd> map = new HashMap();
		File xmlFile = null;
		Document doc =null;
		
		try{
			String fileName = WebResourceLoader.getResourcePath("../") + "itemMap.xml";
		
			xmlFile = saxUtil.getFile(fileName);
			if (xmlFile.exists()) {
				doc = saxUtil.readDocument(xmlFile);
				
				Element root = doc.getRootElement();
				Iterator mapsList = root.elementIterator("Map");
				
				Element mapElement = null;
				
				CwHd cwhd = null;
				
				while(mapsList.hasNext()){
					mapElement = (Element)mapsList.next();
					cwhd = new CwHd();
					
					//核算币种
					String version = mapElement.attributeValue("version");
					cwhd.setC_DC_CODE(version);
					
					//原科目代码
					String a0 = mapElement.attributeValue("A0");
					cwhd.setC_KM_CODE2(a0);
					
					//新科目代码
					String value = mapElement.attributeValue("c_key_code");
					cwhd.setC_KM_CODE(value);
					
					//描述
					String description = mapElement.attributeValue("desc");
					cwhd.setC_KM_NAME(description);
					
					//这里代码与原始clear.dbf表不一致
					map.put(a0, cwhd);
				}
				return map;
			}else{
				return map;
			}
		}catch(DocumentException e){
			
		}
		return map;
	}
	
	
	public void sort(){
		
	}
	
	
}
