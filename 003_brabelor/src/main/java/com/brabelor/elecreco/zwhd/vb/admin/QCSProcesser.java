/*
 * Compares opening balances for one combination code and date between the current system's stock
 * table and the original system's QC DBF rows, reporting through an ILogger. run opens a
 * connection and writes a begin entry, then lets check confirm that both sides have data before
 * running the DAO's detail query and logging success, failure or warning. check ends and writes
 * ben_Record itself when data is missing, so it must be called after run has created that record.
 */
package com.brabelor.elecreco.zwhd.vb.admin;

import com.brabelor.elecreco.zwhd.vb.dao.QCSDao;
import com.brabelor.elecreco.zwhd.vb.dao.QCSSqlBuilder;
import com.brabelor.elecreco.zwhd.vb.pojo.CwHd;
import com.brabelor.framework.api.busoperservice.ILogger;
import com.brabelor.framework.api.common.co.BEN_RECORD;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbFun;
import com.brabelor.framework.api.util.JsonUtil;
import com.brabelor.framework.api.util.YssFun;
import com.brabelor.framework.context.ContextFactory;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.framework.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * @Description:
 * QC.DBF核对过程
 */ 
public class QCSProcesser { 
	
	private DataCheckForV25 extractor = null;
	private QCSDao dao = null;
	
	public QCSProcesser(ILogger sender, String execProcCode) throws Exception{
		this.execProcCode = execProcCode;
		this.sender = sender;
		
		extractor = DataCheckForV25.getInstance();
		dao = new QCSDao(DbPoolFactory.getInstance().getPool(), new QCSSqlBuilder());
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
	public void run(String portCode, String date)throws Exception{
		boolean haveData = false;
		Connection conn = null;
		
		try {
			conn = dao.loadNewConnection();
			
			ben_Record = new BEN_RECORD(ContextFactory.getContext().getUserCode());
			ben_Record.init(portCode, "期初数", DateUtil.toDate(date));
			ben_Record.BeginLog("开始核对期初数");
			sender.write(execProcCode, ben_Record);
			
			//check
			haveData = check(portCode, date, conn);
			// A false result means check already wrote the warning entry.
			if(haveData){
				//开始核对
				try {
					HashMap<String, Object> paraMap = new HashMap<String, Object>();
					paraMap.put("ARRAY_C_ASS_CODE", portCode); //组合代码
					paraMap.put("D_DATE", date); //日期
					List<BasePojo> dataList = dao.queryDetialData(paraMap, conn);
					
					//判断是否匹配一致
					CwHd qcs = null;
					boolean bDiff = false;
					// One row with diff equal to 1 is enough to fail the whole check; an empty
					// result is only a warning.
					if(dataList.size() != 0){
						for (BasePojo pojo : dataList) {
							qcs = (CwHd) pojo;
							if(qcs.getDiff() == 1){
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
	
	
	private boolean check(String portCode, String date, Connection conn) throws Exception{
		PreparedStatement st = null;
		ResultSet rs = null, rs1 = null;
		
		boolean yHaveData = false;//原系统是否有数据
		boolean bHaveData = false;//现系统是否有数据
		boolean breturn = true;
		
		try {
			// The current-system row is matched on a year-month value made from the text before
			// the first hyphen plus 00. It is also matched on a stock date derived from the parsed
			// date through DateUtil.nextMonth with -1 and then getLastNatureDayOnMonth.
			String year = date.split("-")[0];
			// A date that SimpleDateFormat cannot parse throws ParseException, which leaves both
			// check and run.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date d = new Date(df.parse(date).getTime());
			d = DateUtil.nextMonth(d, -1);
			d = DateUtil.getLastNatureDayOnMonth(d);
			
			// The derived stock date is written into the SQL text as a date literal via
			// YssFun.toSqlDate, while the port code and year month are bound parameters.
			String sql = "select * from T_D_AI_STOCK where c_port_code=?"
					 + " and c_year_month=? and d_stock = date'"+YssFun.toSqlDate(d)+"' and rownum = 1";
			st = conn.prepareStatement(sql);
			st.setString(1, portCode);
			st.setString(2, year + "00");
			rs = st.executeQuery();
			
			if(rs.next()){
				bHaveData = true;
			}
			// The first result set and statement are closed here because st is reused for the
			// second query; finally closes rs again along with rs1.
			DbFun.closeResultSetFinal(rs);
			DbFun.closeStatementFinal(st);
			
			// Original-system rows share t_d_od_ye with the YE files and are told apart by the QC
			// prefix; for example, port code 001 gives QC001.DBF.
			sql = "select * from  t_d_od_ye where c_path = 'QC'||?||'.DBF' and d_date=to_date(?,'yyyy-mm-dd') and rownum=1";
			st = conn.prepareStatement(sql);
			st.setString(1, portCode);
			st.setString(2, date);
			rs1 = st.executeQuery();
			
			if(rs1.next()){
				yHaveData = true;
			}
			
			String msg = "";
			if(!bHaveData){
				msg = "现系统["+date+"]日无期初数数据，";
			}
			
			if(!yHaveData){
				msg = msg+"原系统["+date+"]日无期初数数据。";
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
	
	public void sort(){
		
	}
	
	
}
