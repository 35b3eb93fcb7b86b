/*
 * Deletes check plans together with their mapping rows in one transaction. Each plan row is
 * removed through the inherited deleteById on the shared connection, while a prepared mapping
 * delete from KMChkMapSqlBuilder is batched once per plan with that plan's code. Both kinds of
 * delete commit together; on failure endTransFinal ends the transaction before the exception is
 * logged and rethrown.
 */
package com.brabelor.fina.sc.kmchk.dao;

import com.brabelor.fina.sc.kmchkmap.dao.KMChkMapSqlBuilder;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;

import kmchk.pojo.KMChk;

public class KMChkDao extends GeneralDao{
	//科目核对映射sql拼接类
	private KMChkMapSqlBuilder kmChkMapSqlBuilder = null;
	
	public KMChkDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
		this.kmChkMapSqlBuilder = new KMChkMapSqlBuilder();
	}
	
	/**
	 * 科目核对计划根据id删除（计划和映射）
	 */
	public void deletePlanById(List<BasePojo> pojoList)throws Exception{		
		Connection conn = null;
		PreparedStatement pstmt = null;
		String sql = "";
		try{
			//begin a new Connection when transaction start  
		    conn = loadNewConnection();
		    // With auto-commit off, the plan deletes and the mapping deletes belong to one
		    // transaction.
		    conn.setAutoCommit(false);
		    
		    //删除映射表
		    HashMap<String, Object> paraMap = new HashMap<String, Object>();
		    // This entry names C_PLAN_CODE as the filter column for the generated mapping delete;
		    // the real codes are bound to parameter 1 for each plan below.
		    paraMap.put("C_PLAN_CODE", "C_PLAN_CODE");
		    sql = kmChkMapSqlBuilder.getDeleteByConditionSql(paraMap);
		    logger.debug(sql);
		    pstmt = conn.prepareStatement(sql);
		    // For a null or empty list nothing is deleted, yet the empty transaction is still
		    // committed.
		    if(pojoList != null && pojoList.size() > 0){
		    	for(BasePojo pojo : pojoList){
					super.deleteById(pojo, conn);
					// Each element must be a KMChk, since its plan code is read through that cast
					// and wrapped by sqlOverLongCondition as the array bound to parameter 1.
					pstmt.setArray(1, sqlOverLongCondition(((KMChk)pojo).getC_PLAN_CODE()));
					pstmt.addBatch();
				}
				pstmt.executeBatch();
		    }
			conn.commit();
		    conn.setAutoCommit(true);	    
		}catch(Exception e){
			endTransFinal(conn, true);
			logger.log(e.getMessage());
			throw e;
		}finally{
			// The statement is closed and the connection released on success and on failure alike.
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
					
	}
}
