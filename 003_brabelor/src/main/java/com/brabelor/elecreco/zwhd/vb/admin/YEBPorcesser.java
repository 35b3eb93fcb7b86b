/*
 * Compares the balance table for one combination code and date between the current system's stock
 * table and the original system's YE DBF rows, logging each stage through an ILogger. run opens a
 * connection, writes a begin entry, and lets check confirm that both sides have a row for that
 * date before the DAO's detail query runs. The outcome is success when no row has diff 1, failure
 * otherwise, and a warning when there are no rows. ben_Record is shared with check, which ends the
 * record itself when data is missing.
 */
package com.brabelor.elecreco.zwhd.vb.admin;

import com.brabelor.elecreco.zwhd.vb.dao.YEBDao;
import com.brabelor.elecreco.zwhd.vb.dao.YEBSqlBuilder;
import com.brabelor.elecreco.zwhd.vb.pojo.CwHd;
import com.brabelor.framework.api.busoperservice.ILogger;
import com.brabelor.framework.api.common.co.BEN_RECORD;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbFun;
import com.brabelor.framework.api.util.JsonUtil;
import com.brabelor.framework.context.ContextFactory;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.framework.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

/**
 * @Description:
 * YE.DBF核对过程
 */
public class YEBPorcesser {
	
	private DataCheckForV25 extractor = null;
	/**
	 * Supplies the connection that run opens and releases in finally, plus the detail comparison
	 * query.
	 */
	private YEBDao dao = null;
	
	public YEBPorcesser(ILogger sender, String execProcCode) throws Exception{
		this.execProcCode = execProcCode;
		this.sender = sender;
		
		extractor = DataCheckForV25.getInstance();
		dao = new YEBDao(DbPoolFactory.getInstance().getPool(), new YEBSqlBuilder());
	}
	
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
	public void run(String portCode, String date) throws Exception{
		boolean haveData = false;
		Connection conn = null;
		
		try {
			conn = dao.loadNewConnection();
			
			//开始日志对象
			ben_Record = new BEN_RECORD(ContextFactory.getContext().getUserCode());
			ben_Record.init(portCode, "余额表", DateUtil.toDate(date));
			ben_Record.BeginLog("开始核对余额表");
			sender.write(execProcCode, ben_Record);
			
			//核对数据
			haveData = check(portCode, date, conn);
			// When false, check has already written the warning entry.
			if(haveData){
				//开始核对
				try {
					HashMap<String, Object> paraMap = new HashMap<String, Object>();
					paraMap.put("ARRAY_C_ASS_CODE", portCode); //组合代码
					paraMap.put("D_DATE", date); //日期
					List<BasePojo> dataList = dao.queryDetialData(paraMap, conn);
					
					//判断是否匹配一致
					CwHd yeb = null;
					boolean bDiff = false;
					if(dataList.size() != 0){
						for (BasePojo pojo : dataList) {
							yeb = (CwHd) pojo;
							if(yeb.getDiff() == 1){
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
		PreparedStatement st = null;
		ResultSet rs = null, rs1 = null;
		
		boolean yHaveData = false;//原系统是否有数据
		boolean bHaveData = false;//现系统是否有数据
		boolean breturn = true;
		
		try {
			// Unlike the opening-balance check, the current-system stock row must fall exactly on
			// the given date; rownum = 1 stops at the first match.
			String sql = "select * from T_D_AI_STOCK where c_port_code=? and D_STOCK=to_date(?,'yyyy-mm-dd') and rownum = 1";
			 
			st = conn.prepareStatement(sql);
			st.setString(1, portCode);
			st.setString(2, date);
			rs = st.executeQuery();
			
			if(rs.next()){
				bHaveData = true;
			}
			
			// Closed before st is reused for the second query.
			DbFun.closeResultSetFinal(rs);
			DbFun.closeStatementFinal(st);
			
			// The YE prefix separates these rows from other files in t_d_od_ye; for example, port
			// code 001 gives YE001.DBF.
			sql = "select * from  t_d_od_ye where c_path = 'YE'||?||'.DBF' and d_date=to_date(?,'yyyy-mm-dd') and rownum=1";
			st = conn.prepareStatement(sql);
			st.setString(1, portCode);
			st.setString(2, date);
			rs1 = st.executeQuery();
			
			if(rs1.next()){
				yHaveData = true;
			}
			
			// Both messages are joined when both sides are empty, with the current system first.
			String msg = "";
			if(!bHaveData){
				msg = "现系统["+date+"]日无余额表数据，";
			}
			
			if(!yHaveData){
				msg = msg+"原系统["+date+"]日无余额表数据。";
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
			DbFun.closeStatementFinal(st);         
		}
		return breturn;
	}
}
